package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The HTTP exchange loop of one HttpChannel reader: each exchange POSTs the packets taken from the
 * send queue, or a type-32 poll, and dispatches every packet of the answer.
 */
final class ReaderThread extends Thread {
	/**
	 * The most bytes that one request carries.
	 */
	private static final int ROOM = 4096;

	volatile boolean running;

	private final HttpChannel channel;

	private volatile long requestStart;

	private volatile long lastSuccess;

	ReaderThread(HttpChannel owner) {
		channel = owner;
		running = true;
	}

	/**
	 * True while the current request has been open longer than the 30-second watchdog.
	 */
	final boolean isTimedOut() {
		long started = requestStart;
		return started != 0 && System.currentTimeMillis() - started > 30000L;
	}

	public void run() {
		try {
			while (running && HttpChannel.isBusy(channel)) {
				if (HttpChannel.isPending(channel)) {
					long delay = HttpChannel.getRetryTime(channel) - System.currentTimeMillis();
					if (delay > 0) {
						synchronized (channel.monitor) {
							channel.monitor.wait(delay);
						}
						continue;
					}
					HttpChannel.clearPending(channel);
				}
				exchange();
				synchronized (channel.monitor) {
					if (running && channel.isQueueEmpty())
						channel.monitor.wait(HttpChannel.getPollInterval(channel));
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private void exchange() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		Packet packet;
		while ((packet = channel.takeNext(ROOM - body.size(), this)) != null) {
			byte bytes[] = packet.toByteArray();
			body.write(bytes, 0, bytes.length);
		}
		boolean moved = body.size() > 0;
		synchronized (HttpChannel.getCountLock(channel)) {
			// One poll in flight is enough for the server to learn the ack.
			if (!moved && HttpChannel.getCount(channel) > 0)
				return;
			HttpChannel.incrementCount(channel);
		}
		if (!moved) {
			byte bytes[] = channel.newMessage((byte) 32).toByteArray();
			body.write(bytes, 0, bytes.length);
		}
		long started = requestStart = System.currentTimeMillis();
		HttpConnection connection = null;
		try {
			connection = (HttpConnection) Connector.open(HttpChannel.getUrl(channel) + "?"
					+ HttpChannel.nextIdOf(channel));
			connection.setRequestMethod(HttpConnection.POST);
			OutputStream out = connection.openOutputStream();
			out.write(body.toByteArray());
			out.close();
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			DataInputStream in = connection.openDataInputStream();
			int high;
			while ((high = in.read()) >= 0) {
				byte received[] = new byte[high << 8 | in.readUnsignedByte()];
				in.readFully(received);
				moved |= channel.dispatch(new MessageBuffer(received));
			}
			in.close();
			HttpChannel.markConnected(channel);
			channel.markActive();
			HttpChannel.resetAttempts(channel);
			HttpChannel.setPollInterval(channel, moved);
			lastSuccess = System.currentTimeMillis();
			if (channel.isQueueEmpty())
				synchronized (channel.waitLock) {
					channel.waitLock.notifyAll();
				}
		} catch (IOException e) {
			channel.resetQueue();
			synchronized (HttpChannel.getReaderLock(channel)) {
				// The network refused this second reader while the first one got through.
				ReaderThread first = HttpChannel.getReaderA(channel);
				if (this == HttpChannel.getReaderB(channel) && first != null && first.lastSuccess > started) {
					HttpChannel.detachReaderB(channel);
					return;
				}
			}
			HttpChannel.retryLater(channel);
		} finally {
			requestStart = 0;
			synchronized (HttpChannel.getCountLock(channel)) {
				HttpChannel.decrementCount(channel);
			}
			if (connection != null)
				try {
					connection.close();
				} catch (IOException e) {
				}
		}
	}
}
