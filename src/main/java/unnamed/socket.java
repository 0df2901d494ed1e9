/*
 * Wraps a SocketConnection and passes each call straight through to it, so package code can hand
 * out its own object wherever the platform connection type is expected. The constructor is
 * package-private, so only classes in this package can create one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

public class socket implements SocketConnection {
	/**
	 * The connection every method delegates to; it is set once by the constructor.
	 */
	private SocketConnection sc;

	public int getLocalPort() throws IOException {
		return sc.getLocalPort();
	}

	public int getPort() throws IOException {
		return sc.getPort();
	}

	public int getSocketOption(byte option) throws IOException {
		return sc.getSocketOption(option);
	}

	public String getAddress() throws IOException {
		return sc.getAddress();
	}

	public String getLocalAddress() throws IOException {
		return sc.getLocalAddress();
	}

	public void setSocketOption(byte option, int value) throws IOException {
		sc.setSocketOption(option, value);
	}

	public DataInputStream openDataInputStream() throws IOException {
		return sc.openDataInputStream();
	}

	public InputStream openInputStream() throws IOException {
		return sc.openInputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return sc.openDataOutputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return sc.openDataOutputStream();
	}

	public void close() throws IOException {
		sc.close();
	}

	socket(SocketConnection connection, int retryDelayMillis) {
		sc = connection;
	}

}
