package unnamed;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Starts the stand-in server and the MIDlet as the README does, with riz.jad pointed at a port of
 * the test's.
 */
final class Emulator {
	static Process startServer(int port, File log) throws Exception {
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChannelServer.java",
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(log).start();
		await(() -> read(log).contains("listening"));
		return server;
	}

	static void startMidlet(int serverPort) throws Exception {
		String jad = "target/riz-" + serverPort + ".jad";
		Files.write(Paths.get(jad), read(new File("riz.jad")).replace("18080", String.valueOf(serverPort)).getBytes());
		Headless.main(new String[] { "--appclassloader", "system", "unnamed.riz", "--propertiesjad", jad });
		await(() -> riz.H != null);
	}

	/**
	 * A port with nothing listening.
	 */
	static int deadPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The texts that the Form shows under its status and message field, each after a "|".
	 */
	static String received() {
		StringBuffer texts = new StringBuffer();
		for (int i = 2; i < riz.H.form.size(); i++)
			texts.append('|').append(((StringItem) riz.H.form.get(i)).getText());
		return texts.toString();
	}

	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 40000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(50);
		}
	}
}
