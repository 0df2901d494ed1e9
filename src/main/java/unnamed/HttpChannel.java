/*
 * Runs a BaseChannel through HTTP reader threads. Entering state 2 starts one or two ReaderThread
 * objects. A 30-second timer then rechecks them and drops the channel to state 0 if a reader has
 * timed out or markConnected was never called. changeState enforces a fixed transition table, and
 * static accessors let other classes in the package read and update the retry, polling, counter
 * and reader fields.
 */
package unnamed;

public final class HttpChannel extends BaseChannel implements Packet {
	/**
	 * Row i is a bit mask of the states reachable from state i. From 2, the mask 1|32|8 allows 0,
	 * 5 and 3; rows 1, 4 and 6 allow nothing.
	 */
	private static final int allowedStates[] = {
			1 << 2 | 1 << 5,
			0,
			1 << 0 | 1 << 5 | 1 << 3,
			1 << 2,
			0,
			1 << 6,
			0,
	};
	private ReaderThread readerA;
	private ReaderThread readerB;
	private int retryCount;
	private int timerId;
	private boolean connectedFlag;
	private String url;

	private final Object idLock;

	private int idCounter;

	public final void connect() {
		// The watchdog is scheduled even if the state change was refused.
		changeState(2);// open
		timerId = timer.schedule(this, 30000L);
	}

	public final void restartTimer() {
		timerId = timer.schedule(this, 30000L);
	}

	static boolean isBusy(HttpChannel channel) {
		return channel.isConnectedOrClosing();
	}

	private volatile boolean singleReader;

	private volatile long pollInterval;

	private final Object countLock;

	private boolean waitPending;

	static boolean isSingleReader(HttpChannel channel) {
		return channel.singleReader;
	}

	static long getPollInterval(HttpChannel channel) {
		return channel.pollInterval;
	}

	private long retryTime;

	private final Object retryLock;

	private boolean retryFlag;

	private int count;

	private final Object readerLock;

	public final void onTimer(int id) {
		// Stale timer ids are ignored, because each schedule replaces timerId. A stalled channel
		// drops to state 0 and tells the handler whether the queue is empty and whether traffic
		// has arrived; otherwise the check repeats in 30 seconds.
		if (timerId == id && isOpen()) {
			boolean stalled;
			synchronized (readerLock) {
				stalled = readerA != null && readerA.isTimedOut()
						|| readerB != null && readerB.isTimedOut()
						|| !connectedFlag;
			}
			if (stalled) {
				changeState(0);
				handler.onStateChanged(!hasQueued(), isActive());
				return;
			}
			timerId = timer.schedule(this, 30000L);
		}
	}

	/**
	 * Refuses a repeated, out-of-range or disallowed target state. Otherwise it commits the new
	 * state and runs its side effects, all under stateLock.
	 */
	protected final boolean changeState(int newState) {
		synchronized (stateLock) {
			if ((newState == state) || (newState < 0)
					|| (newState >= stateMasks.length))
				return false;

			int allowed = allowedStates[state];
			if ((stateMasks[newState] & allowed) == 0)
				return false;

			state = newState;
			switch (newState) {
			case 2:
				// Starting at 2 means the second retryLater call after a connect goes past 3 and
				// closes the channel, unless resetAttempts has zeroed the count.
				retryCount = 2;

				handler.onConnect();

				synchronized (readerLock) {
					readerA = new ReaderThread(this);
					readerA.start();

					// Once detachReaderB has set singleReader, later connects run only one reader.
					if (!singleReader) {
						readerB = new ReaderThread(this);
						readerB.start();
					}

				}
				handler.onTimeout();
				break;

			case 0:
			case 3:
			case 6:
				closeStreams();
				break;
			case 5:
				break;
			default:
				return false;
			}
			return true;
		}
	}

	protected final long getTimeout() {
		return 5000L;
	}

	/**
	 * Only the current readers that are still running count, so a stopped reader gets null from
	 * takeNext.
	 */
	protected final boolean isOwnThread(Thread thread) {
		synchronized (readerLock) {
			return ((thread == readerA) && (readerA.running))
					|| ((thread == readerB) && (readerB.running));
		}

	}

	private boolean isConnectedOrClosing() {
		synchronized (stateLock) {
			return (state == 2) || (state == 5);
		}
	}

	private int nextRequestId() {
		synchronized (idLock) {
			return ++idCounter;
		}
	}

	public final void handleCode(short code) {
	}

	public final void cancelTimer() {
		timer.cancel(timerId);
	}

	/**
	 * Cancels the watchdog, stops and forgets both readers, then wakes threads waiting on monitor.
	 */
	private void closeStreams() {
		timer.cancel(timerId);

		synchronized (readerLock) {
			if (readerA != null)
				readerA.running = false;

			if (readerB != null)
				readerB.running = false;

			readerA = null;
			readerB = null;
		}

		synchronized (monitor) {
			monitor.notifyAll();
		}
	}

	static int getCount(HttpChannel channel) {
		return channel.count;
	}

	static int incrementCount(HttpChannel channel) {
		return ++channel.count;
	}

	static Object getCountLock(HttpChannel channel) {
		return channel.countLock;
	}

	static boolean isPending(HttpChannel channel) {
		return channel.waitPending;
	}

	static boolean clearPending(HttpChannel channel) {
		return channel.waitPending = false;
	}

	static long getRetryTime(HttpChannel channel) {
		return channel.retryTime;
	}

	static boolean isRetrying(HttpChannel channel) {
		return channel.retryFlag;
	}

	static Object getRetryLock(HttpChannel channel) {
		return channel.retryLock;
	}

	static int nextIdOf(HttpChannel channel) {
		return channel.nextRequestId();
	}

	static String getUrl(HttpChannel channel) {
		return channel.url;
	}

	static Object getReaderLock(HttpChannel channel) {
		return channel.readerLock;
	}

	static ReaderThread getReaderA(HttpChannel channel) {
		return channel.readerA;
	}

	static ReaderThread getReaderB(HttpChannel channel) {
		return channel.readerB;
	}

	/**
	 * Requires readerB to be set; it stops that reader and makes later connects start only
	 * readerA.
	 */
	static void detachReaderB(HttpChannel channel) {
		synchronized (channel.readerLock) {
			channel.readerB.running = false;
			channel.readerB = null;
			channel.singleReader = true;
		}

	}

	static void setPollInterval(HttpChannel channel,
			boolean fast) {
		if (fast)
			channel.pollInterval = 500L;
		else
			channel.pollInterval = 3000L;
	}

	static boolean markConnected(HttpChannel channel) {
		channel.connectedFlag = true;

		return true;
	}

	static int resetAttempts(HttpChannel channel) {
		return channel.retryCount = 0;
	}

	static int getAttempts(HttpChannel channel) {
		return channel.retryCount;
	}

	/**
	 * Counts a failed attempt. Above 3, the channel drops to state 0 and the handler is notified
	 * only if that transition succeeds. Otherwise a retry is due 5 seconds from now and
	 * waitPending is set.
	 */
	static void retryLater(HttpChannel channel) {
		if (++channel.retryCount > 3) {
			if (channel.changeState(0)) {

				channel.handler.onStateChanged(
						!channel.hasQueued(), channel
								.isActive());
				return;
			}

			return;
		}
		channel.retryTime = (System.currentTimeMillis() + 5000);
		channel.waitPending = true;
	}

	static int decrementCount(HttpChannel channel) {
		return --channel.count;
	}

	static boolean markRetrying(HttpChannel channel) {
		channel.retryFlag = true;
		return true;
	}

	public final void buildUrl(String host, int port) {
		// Port 80 is left out; any other port follows the host after a colon, as in h:8080.
		if (port == 80) {
			url = "http://"+host+"/";
		} else {
			url = "http://"+host+":"+port+"/";
		}
	}

	/**
	 * Starts with two readers allowed, a 3000 ms poll interval and no timer scheduled (timerId
	 * -1).
	 */
	public HttpChannel(Packet handlerPacket, Packet senderPacket, Packet timerPacket, Packet codecPacket,
			Packet receiverPacket, String host, int port, Transport channelTransport, ChannelListener channelListener) {
		super(senderPacket, receiverPacket, codecPacket, handlerPacket, channelTransport, timerPacket, channelListener);

		this.idLock = new Object();
		this.pollInterval = 3000L;
		this.countLock = new Object();
		this.retryLock = new Object();
		this.readerLock = new Object();

		this.connectedFlag = false;
		this.readerA = (this.readerB = null);
		this.retryCount = 0;
		this.timerId = -1;
		this.idCounter = 0;
		this.singleReader = false;
		this.retryTime = 0L;
		this.retryFlag = false;
		this.waitPending = false;
		this.count = 0;
		buildUrl(host, port);
	}

}
