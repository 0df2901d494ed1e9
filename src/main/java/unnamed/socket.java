package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

/**
 * Forwards every SocketConnection call to the connection given at construction and adds no
 * behaviour of its own.
 */
public class socket implements SocketConnection {
	private SocketConnection sc;

	public int getLocalPort() {
		return sc.getLocalPort();
	}

	public int getPort() {
		return sc.getPort();
	}

	public int getSocketOption(byte option) {
		return sc.getSocketOption(option);
	}

	public String getAddress() {
		return sc.getAddress();
	}

	public String getLocalAddress() {
		return sc.getLocalAddress();
	}

	public void setSocketOption(byte option, int value) {
		sc.setSocketOption(option, value);
	}

	public DataInputStream openDataInputStream() {
		return sc.openDataInputStream();
	}

	public InputStream openInputStream() {
		return sc.openInputStream();
	}

	public DataOutputStream openDataOutputStream() {
		return sc.openDataOutputStream();
	}

	public OutputStream openOutputStream() {
		return sc.openDataOutputStream();
	}

	public void close() {
		sc.close();
	}

	/**
	 * The connection must be non-null, or every forwarded call throws NullPointerException.
	 */
	socket(SocketConnection r, int retryDelayMillis) {
		sc = r;
	}

}
