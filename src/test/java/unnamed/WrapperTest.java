/*
 * Starts the MIDlet with its channel pointed at a dead port, then checks mywapblog record stores
 * and the socket wrapper through the MIDP interfaces.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * mywapblog and socket under MicroEmulator.
 */
public class WrapperTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.startMidlet(Emulator.deadPort());
	}

	@Test
	public void storesNamedWithKAreKept() throws Exception {
		mywapblog kept = mywapblog.openRecordStore("kstore", true);
		mywapblog plain = mywapblog.openRecordStore("store", true);
		int keptId = kept.addRecord(new byte[] { 1, 2 }, 0, 2);
		int plainId = plain.addRecord(new byte[] { 3 }, 0, 1);
		// Offset 1 and length 1 take only the byte 5 from {4, 5}, so the record becomes {5}.
		plain.setRecord(plainId, new byte[] { 4, 5 }, 1, 1);
		assertArrayEquals(new byte[] { 5 }, plain.getRecord(plainId));
		assertEquals(1, plain.enumerateRecords(null, null, false).numRecords());

		// Deleting from the kept store leaves its count at 1, while the plain store drops to 0.
		kept.deleteRecord(keptId);
		plain.deleteRecord(plainId);
		assertEquals(1, kept.getNumRecords());
		assertEquals(0, plain.getNumRecords());

		kept.closeRecordStore();
		plain.closeRecordStore();
		assertTrue(Arrays.asList(mywapblog.listRecordStores()).containsAll(Arrays.asList("kstore", "store")));
		// Both deletes return without error, yet kstore is still listed afterwards.
		mywapblog.deleteRecordStore("kstore");
		mywapblog.deleteRecordStore("store");
		assertEquals(Arrays.asList("kstore"), Arrays.asList(mywapblog.listRecordStores()));
	}

	@Test
	public void failedOpens() throws Exception {
		// Each open overload with create false must throw RecordStoreNotFoundException for a store
		// that does not exist; fail is reached only if the open succeeds.
		try {
			mywapblog.openRecordStore("missing", false);
			fail();
		} catch (RecordStoreNotFoundException e) {
		}
		try {
			mywapblog.openRecordStore("missing", false, RecordStore.AUTHMODE_PRIVATE, false);
			fail();
		} catch (RecordStoreNotFoundException e) {
		}
	}

	@Test
	public void socketForwards() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The wrapper is built over a real loopback connection, which the server socket then
			// accepts as the peer.
			socket wrapped = new socket((SocketConnection) Connector.open("socket://localhost:" + server.getLocalPort()), 0);
			Socket peer = server.accept();
			OutputStream out = wrapped.openOutputStream();
			out.write(new byte[] { 7, 8 });
			out.flush();
			DataInputStream fromApp = new DataInputStream(peer.getInputStream());
			// The two bytes written, 7 and 8, reach the peer in order and read back as the
			// big-endian short 0x0708.
			assertEquals(0x0708, fromApp.readShort());
			peer.getOutputStream().write(9);
			assertEquals(9, wrapped.openDataInputStream().read());
			assertEquals(server.getLocalPort(), wrapped.getPort());
			// The wrapper's local port must equal the port the peer sees as its remote end.
			assertEquals(peer.getPort(), wrapped.getLocalPort());
			assertTrue(wrapped.getAddress().length() > 0);
			wrapped.close();
			// Closing the wrapper closes the connection, so the peer reads end of stream, -1.
			assertEquals(-1, peer.getInputStream().read());
			peer.close();
		}
	}
}
