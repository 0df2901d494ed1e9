/*
 * Starts the server, a socket that never answers, and the MIDlet, then builds a new channel in
 * each test. The tests cover a full round trip with logout, the order of received packets, header
 * layout, id wraparound, shutdown, running out of retries and the watchdog. Tests that only build
 * or dispatch packets use port 1 and never connect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The channel's rules, with the MIDlet's HandlerUI as handler, codec and timer. The MIDlet's own
 * channel points at a dead port and is offline, so each test's channel is the only one that talks.
 */
public class HttpChannelTest {
	static File log = new File("target/server-channel.log");

	static int serverPort;

	static Process server;

	/**
	 * Takes connections and never answers, so that a connected channel stays in state 2.
	 */
	static ServerSocket silent;

	@BeforeClass
	public static void start() throws Exception {
		serverPort = Emulator.deadPort();
		server = Emulator.startServer(serverPort, log);
		silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Emulator.startMidlet(Emulator.deadPort());
		// Waiting until the MIDlet's own channel has given up keeps it from changing the status
		// text later tests read.
		Emulator.await(() -> riz.H.channel.getState() == 0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.destroy();
		silent.close();
	}

	static HttpChannel channel(int port) {
		return new HttpChannel(riz.H, null, riz.H, riz.H, null, "localhost", port, null, null);
	}

	static Packet text(String text) {
		Packet packet = new MessageBuffer(40);
		riz.H.writeMessage((byte) 2, packet);
		packet.writeString(text);
		return packet;
	}

	/**
	 * A server packet as the reader hands it on: type, seq (ack 0), body.
	 */
	static Packet fromServer(int id, String text) {
		Packet packet = new MessageBuffer(40);
		packet.writeByte((byte) 2);
		packet.writeInt(id);
		packet.writeString(text);
		packet.flip();
		return packet;
	}

	@Test
	public void loggedInChannelWithTheStandIn() throws Exception {
		HttpChannel channel = channel(serverPort);
		channel.connect();
		// HandlerUI signals only its own channel on a login reply, so this channel is signalled by
		// hand.
		channel.signal();
		channel.send(text("ping"));
		Emulator.await(() -> Emulator.received().endsWith("|ping"));
		channel.resetQueue();
		assertFalse("acked text left the queue", channel.hasQueued());

		// With id 1 next expected, id 30 arrives early; the log then shows the channel's type-39
		// request with id 0, which makes the server resend its unacked packets.
		channel.dispatch(fromServer(30, "far"));
		Emulator.await(() -> Emulator.read(log).contains("type 39 id 0"));

		channel.shutdown();
		// A text sent after shutdown must never reach the server; the final assertion finds no
		// "late" in the log.
		channel.send(text("late"));
		channel.close();
		assertEquals(6, channel.getState());
		// The ping took id 1 and the logout id 2; ack 1 is the server's echo of the ping.
		Emulator.await(() -> Emulator.read(log).contains("type 10 id 2 ack 1"));
		assertFalse(Emulator.read(log).contains("late"));
	}

	@Test
	public void serverPacketsAreDeliveredInOrder() {
		HttpChannel channel = channel(1);
		String before = Emulator.received();
		// A fresh channel expects id 1, so id 2 is held and reports false; 0 is unnumbered and
		// delivered now; 1 is delivered and releases 2; a repeated 1 is refused, giving now, a, b.
		assertFalse(channel.dispatch(fromServer(2, "b")));
		assertTrue(channel.dispatch(fromServer(0, "now")));
		assertTrue(channel.dispatch(fromServer(1, "a")));
		assertFalse("duplicate", channel.dispatch(fromServer(1, "a")));
		assertEquals(before + "|now|a|b", Emulator.received());
	}

	@Test
	public void loginSeqFollowsItsLongerHeader() {
		HttpChannel channel = channel(1);
		Packet login = channel.newMessage((byte) 1);
		// The leading short is filled with the length after itself; skip 10 passes the int and
		// three shorts before the user name from riz.jad, and skip 2 passes the short after it,
		// leaving seq 1.
		assertEquals(login.getLength() - 2, login.readShort());
		assertEquals(1, login.readByte());
		login.skip(10);
		assertEquals("guest", login.readString());
		login.skip(2);
		assertEquals(1, login.readInt());
		Packet poll = channel.newMessage((byte) 32);
		// A poll's seq follows 5 bytes: the length short, the type byte and one short.
		poll.skip(5);
		assertEquals("unnumbered", 0, poll.readInt());
	}

	@Test
	public void idsWrapWhereThePeerExpects() throws Exception {
		HttpChannel sender = channel(1), peer = channel(1);
		Field sequence = BaseChannel.class.getDeclaredField("sequence");
		sequence.setAccessible(true);
		// Setting the peer's sequence to 61999 makes it take 62000 next; the 62000th message the
		// sender builds carries that id, and the one after it wraps to 1.
		sequence.setInt(peer, 61999);
		Packet packet = null;
		for (int i = 0; i < 62000; i++)
			packet = sender.newMessage((byte) 2);
		packet.skip(5);
		assertTrue("id 62000", peer.dispatch(fromServer(packet.readInt() & 0xFFFF, "last")));
		packet = sender.newMessage((byte) 2);
		packet.skip(5);
		assertTrue("id 1", peer.dispatch(fromServer(packet.readInt() & 0xFFFF, "first")));
	}

	@Test
	public void shutdownWithoutLoginCloses() {
		HttpChannel channel = channel(1);
		channel.shutdown();
		assertEquals(6, channel.getState());
	}

	@Test
	public void retriesRunOutToOffline() {
		// The silent socket accepts connections and never answers, so the channel stays in state 2
		// until the retries run out.
		HttpChannel channel = channel(silent.getLocalPort());
		channel.connect();
		// Cleared so that offline can only come from onStateChanged when the second retryLater
		// gives up.
		riz.H.status.setText("");
		HttpChannel.retryLater(channel);
		assertEquals(2, channel.getState());
		assertTrue(HttpChannel.isPending(channel));
		HttpChannel.retryLater(channel);
		assertEquals(0, channel.getState());
		assertEquals("offline", riz.H.status.getText());
	}

	@Test
	public void watchdogDropsAChannelThatNeverConnected() throws Exception {
		HttpChannel channel = channel(silent.getLocalPort());
		channel.connect();
		Field timerId = HttpChannel.class.getDeclaredField("timerId");
		timerId.setAccessible(true);
		int id = timerId.getInt(channel);
		// A timer id older than the channel's current one is ignored; only the matching id drops
		// the channel to state 0.
		channel.onTimer(id - 1);
		assertEquals("stale id", 2, channel.getState());
		channel.onTimer(id);
		assertEquals(0, channel.getState());
	}
}
