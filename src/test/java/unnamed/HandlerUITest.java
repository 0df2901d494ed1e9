/*
 * Runs the MIDlet against a server process on a port that was free at start. Name order makes
 * connectAfterServerStops run first, so that sendThenExit finds the restarted server and exits
 * last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet as a user runs it, against the stand-in server: Connect runs before Send and Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HandlerUITest {
	static int port;

	static File log = new File("target/server-ui.log");

	static Process server;

	@BeforeClass
	public static void start() throws Exception {
		port = Emulator.deadPort();
		server = Emulator.startServer(port, log);
		Emulator.startMidlet(port);
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	/**
	 * Puts the text into the message field and calls commandAction directly, as a user's press
	 * would.
	 */
	static void command(javax.microedition.lcdui.Command command, String text) {
		riz.H.message.setString(text);
		riz.H.commandAction(command, riz.H.form);
	}

	@Test
	public void connectAfterServerStops() throws Exception {
		Emulator.await(() -> riz.H.status.getText().equals("online"));
		server.destroy();
		server.waitFor();
		Emulator.await(() -> riz.H.status.getText().equals("offline"));
		// Clearing the status proves that the next Send wrote offline itself, instead of leaving
		// the earlier text in place.
		riz.H.status.setText("");
		command(riz.H.sendCommand, "lost");
		assertEquals("offline", riz.H.status.getText());

		server = Emulator.startServer(port, log);
		command(riz.H.connectCommand, "");
		Emulator.await(() -> riz.H.status.getText().equals("online"));
	}

	@Test
	public void sendThenExit() throws Exception {
		Emulator.await(() -> riz.H.status.getText().equals("online"));
		command(riz.H.sendCommand, "first");
		command(riz.H.sendCommand, "second");
		Emulator.await(() -> Emulator.received().equals("|first|second"));

		command(riz.H.exitCommand, "");
		// Right after close, the channel reports 6, the state shutdownWithoutLoginCloses also
		// expects.
		assertEquals(6, riz.H.channel.getState());
		// Login, the two texts and the logout take ids 1 to 4, and the server's three answers are
		// acked as 3.
		Emulator.await(() -> Emulator.read(log).contains("type 10 id 4 ack 3"));
	}
}
