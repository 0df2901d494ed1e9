/*
 * Keeps an ordered, acknowledged message channel. send and shutdown stamp each outgoing packet
 * with a sequence word and append it to a send queue, reader threads pull packets with takeNext,
 * and dispatch reorders incoming packets by id before handing them to the handler. The low 16 bits
 * of each sequence word carry the sender's id and the high 16 bits carry the last in-order id it
 * received, so each incoming word both orders data and acknowledges queued packets through
 * expireAcks. Subclasses decide which threads may take packets and which transitions changeState
 * allows. monitor guards the send side, pendingLock the receive window and stateLock the state.
 */
package unnamed;

public abstract class BaseChannel implements Packet {
	/**
	 * State index from 0 to 6; it starts at 0 and is changed by the subclass's changeState under
	 * stateLock.
	 */
	int state;

	final Object stateLock;

	Packet handler;

	final Packet sender;

	final Packet receiver;

	final Object waitLock;

	final Object monitor;

	final Packet timer;

	final Packet codec;

	private boolean connected;

	private final Object connectedLock;

	private boolean ready;

	/**
	 * Receive window: slot k holds a packet whose id is k past the next expected id, so slot 0 is
	 * the next in-order packet.
	 */
	private final Packet pendingPackets[];

	private final int pendingTypes[];

	private final Object pendingLock;

	/**
	 * Id of the last incoming packet delivered in order, 0 to 62000; nextSequence puts it in the
	 * high half of every outgoing sequence word.
	 */
	private int sequence;

	/**
	 * Set once a type-10 message is queued; after that enqueue drops every packet.
	 */
	private boolean closing;

	private int nextId;

	/**
	 * Parallel to ackQueue: entry i is an outgoing packet that is kept until acknowledged, or
	 * until it is handed out once if its id is 0.
	 */
	private final PacketQueue sendQueue;

	/**
	 * Entry i is the 16-bit id of sendQueue entry i; id 0 marks an unnumbered packet that needs no
	 * acknowledgement.
	 */
	private final IdQueue ackQueue;

	/**
	 * Index in sendQueue of the next packet takeNext hands out; any negative value means nothing
	 * is waiting to be sent.
	 */
	private int queueHead;

	/**
	 * Makes the next takeNext return a fresh type-39 message ahead of queued packets.
	 */
	private boolean retryPending;

	private boolean signalled;

	/**
	 * Bytes held in the receive window; queuePacket keeps this at or below 70000.
	 */
	private int pendingBytes;

	private ChannelListener listener;

	final Transport transport;

	protected long lastActivity;

	/**
	 * One bit per state index, tested against the subclass's table of allowed transitions.
	 */
	static final int stateMasks[];

	public final boolean isWritable()
	{
		return isOpen() && signalled;
	}

	/**
	 * Gives queued packets up to getTimeout() milliseconds to drain before moving to state 3.
	 */
	public final void pause()
	{
		waitForSend();
		changeState(3);
	}

	public final void close()
	{
		// Waiting only during a shutdown (state 5) gives the type-10 message queued by shutdown a
		// chance to leave before state 6.
		if (isClosing())
			waitForSend();
		changeState(6);
	}

	public final void send(Packet packet)
	{
		int current = getState();
		boolean queueable = false;
		// States 1 to 4 always accept the packet; any other state accepts it only when the codec
		// reports it as queueable.
		if (current != 2 && current != 1)
			queueable = codec.isQueueable();
		if (current == 2 || current == 3 || current == 4 || current == 1 || queueable) {
			packet.flip();
			enqueue(packet);
		}
	}

	public final boolean isReady()
	{
		synchronized (monitor) {
			return ready;
		}
	}

	public final ChannelListener getListener()
	{
		return listener;
	}

	public final boolean isOpen()
	{
		if (getState() == 2)
			return true;
		return false;
	}

	public final void open() {
		// Installs a handler that ignores events, then requests states 5 and 6 in turn, so the
		// teardown reports nothing to the previous handler.
		handler = new NullListener();
		changeState(5);
		changeState(6);
	}

	public final void signal()
	{
		synchronized (monitor) {
			signalled = true;
			monitor.notify();
		}
	}

	public final void reset()
	{
		synchronized (monitor) {
			ready = retryPending = signalled = false;
			sendQueue.clear();
			ackQueue.clear();
			queueHead = -1;
			// Both directions return to their starting point: nothing is queued or buffered,
			// outgoing ids restart at 1 and the received sequence restarts at 0.
			synchronized (pendingLock) {
				for (int i = 0; i < pendingPackets.length; i++)
					pendingPackets[i] = null;

				pendingBytes = 0;
				nextId = 1;
				sequence = 0;
			}
		}
	}

	public final void setListener(ChannelListener newListener)
	{
		listener = newListener;
	}

	protected BaseChannel(Packet senderPacket, Packet receiverPacket, Packet codecPacket, Packet handlerPacket,
			Transport channelTransport, Packet timerPacket, ChannelListener channelListener) {
		state = 0;
		stateLock = new Object();
		waitLock = new Object();
		monitor = new Object();
		connected = false;
		connectedLock = new Object();
		ready = false;
		pendingPackets = new Packet[20];
		pendingTypes = new int[20];
		pendingLock = new Object();
		sequence = 0;
		closing = false;
		nextId = 1;
		sendQueue = new PacketQueue();
		ackQueue = new IdQueue();
		queueHead = -1;
		retryPending = false;
		signalled = false;
		pendingBytes = 0;
		sender = senderPacket;
		receiver = receiverPacket;
		codec = codecPacket;
		transport = channelTransport;
		handler = handlerPacket;
		timer = timerPacket;
		listener = channelListener;
	}

	public final void shutdown() {
		boolean wasOpen = isOpen();
		changeState(5);
		// An open, signalled channel sends a type-10 message through the queue, which also closes
		// enqueue to later packets; otherwise the channel goes straight to state 6.
		if (wasOpen && signalled) {
			Packet message = new MessageBuffer(40);
			codec.writeMessage((byte) 10, message);

			message.flip();
			enqueue(message);
		} else {
			changeState(6);
		}
	}

	protected abstract boolean isOwnThread(Thread thread);

	protected abstract long getTimeout();

	protected abstract boolean changeState(int newState);

	/**
	 * Records that traffic has arrived and when, for isActive and lastActivity.
	 */
	protected final void markActive() {
		synchronized (connectedLock) {
			connected = true;
		}
		lastActivity = System.currentTimeMillis();
	}

	protected final boolean isActive() {
		synchronized (connectedLock) {
			return connected;
		}
	}

	protected final int getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	/**
	 * A reader thread asks for the next packet of at most maxLength bytes; a thread the subclass
	 * doesn't own gets null. A pending retry wins and yields a fresh type-39 message. Otherwise
	 * the packet at queueHead is returned, or null if there is none or it is too long. Unnumbered
	 * packets are removed once taken; numbered ones stay for resending, and the head just moves
	 * past them.
	 */
	protected final Packet takeNext(int maxLength,
			Thread thread) {
		boolean retry = false;

		synchronized (stateLock) {
			synchronized (monitor) {
				if (!isOwnThread(thread))
					return null;

				if (retryPending) {
					retryPending = false;
					retry = true;
				}
			}
		}
		synchronized (monitor) {

			// The else pairs with the inner if, so a retry skips this block and falls through to
			// newMessage.
			if (!retry)
				if (queueHead < 0)
					return null;
				else {
					Packet next;

					if ((next = (Packet) sendQueue.get(queueHead)).getLength() > maxLength)
						return null;

					if (ackQueue.get(queueHead) == 0) {
						sendQueue.remove(queueHead);
						ackQueue.remove(queueHead);
					} else {
						queueHead += 1;
					}

					// With size 3 and head 2, advancing to 3 resets the head to -1 until enqueue
					// or resetQueue sets it again.
					if (sendQueue.size <= queueHead) {
						queueHead = -1;
					}
					return next;
				}
			return newMessage((byte) 39);
		}

	}

	protected final boolean isQueueEmpty() {
		synchronized (monitor) {
			return (queueHead < 0) && (!retryPending);
		}
	}

	protected final boolean hasQueued() {
		synchronized (monitor) {
			return queueHead >= 0;
		}
	}

	protected final boolean isSignalled() {
		return signalled;
	}

	/**
	 * Delivers an unnumbered packet at once. After queuePacket has buffered a numbered one, it
	 * delivers the run of filled slots starting at slot 0. Returns whether the codec accepted any
	 * of them.
	 */
	protected final boolean dispatch(Packet packet) {
		int type = packet.readByte();
		boolean unnumbered = queuePacket(type, packet.readInt(),
				packet);
		boolean delivered = false;

		if (unnumbered) {
			delivered = deliver(packet, type);
		} else
			synchronized (pendingLock) {
				int count;
				for (count = 0; count < pendingPackets.length; count++) {
					Packet pending;

					if ((pending = pendingPackets[count]) == null)
						break;

					pendingBytes -= pending.getByteCount();
					delivered |= deliver(pending, pendingTypes[count]);
				}

				// Shifts the window left by the number delivered. Delivering slots 0 and 1 while
				// slot 3 is filled moves that packet to slot 1, which matches the new expected id.
				if (count != 0) {
					System.arraycopy(pendingPackets, count, pendingPackets, 0,
							pendingPackets.length - count);

					System.arraycopy(pendingTypes, count, pendingTypes, 0,
							pendingTypes.length - count);

					for (int length = pendingPackets.length, i = length - count; i < length; i++)
						pendingPackets[i] = null;

					sequence += count;
				}

				// Brings sequence back into the id range once a run crosses the 62000 wrap.
				if (sequence >= 62000)
					sequence -= 62000;
			}
		return delivered;
	}

	private boolean isClosing() {
		synchronized (stateLock) {
			return state == 5;
		}
	}

	/**
	 * Ids run 1 to 62000 and then wrap to 1; 0 marks unnumbered. Sequence 5 with id 7 packs to
	 * 0x00050007.
	 */
	private int nextSequence(boolean numbered) {
		synchronized (pendingLock) {
			int id;
			if (numbered) {
				if (nextId > 62000)
					nextId = 1;
				id = nextId++;
			} else {
				id = 0;
			}
			// high 16 bits: last received sequence, low 16 bits: outgoing id
			return sequence << 16 & 0xFFFF0000 | id;
		}
	}

	/**
	 * Writes the frame length (total minus the 2-byte length field) at the current position and
	 * reads the type byte. It then skips that type's header fields (six fields for type 1, one
	 * short otherwise), writes the sequence word there and restores the position. Types 39 and 32
	 * get id 0. Returns the 16-bit id.
	 */
	private int writeSequence(Packet packet) {
		short length = (short) (packet.getLength() - 2);

		int position = packet.getPosition();
		packet.writeShort(length);

		int type;
		boolean numbered = ((type = packet.readByte()) != 39) && (type != 32);

		if (type == 1) {
			packet.readInt();
			packet.readShort();
			packet.readShort();
			packet.readShort();
			packet.readString();
			packet.readShort();
		} else {
			packet.readShort();
		}

		int seq = nextSequence(numbered);

		packet.writeInt(seq);
		packet.setPosition(position);
		return seq & 0xFFFF;
	}

	/**
	 * Returns true only for an unnumbered packet (id 0), which the caller delivers directly. A
	 * numbered packet first acknowledges queued packets through its high half, then is stored in
	 * the window at its distance from the expected id.
	 */
	private boolean queuePacket(int type, int seq,
			Packet packet) {
		int id = seq & 0xFFFF;

		expireAcks(seq >> 16 & 0xFFFF);

		synchronized (pendingLock) {
			int expected;
			if (sequence == 62000)
				expected = 1;
			else {
				expected = sequence + 1;
			}
			if (id == 0) {
				return true;
			}
			if (expected == id) {
				pendingPackets[0] = packet;
				pendingTypes[0] = type;
				pendingBytes += packet.getByteCount();

				return false;
			}

			int offset;
			// Ids at or above expected are ahead of it. Ids more than 2000 below are taken as
			// wrapped: expected 61999 and id 3 give 62000-61999+3 = 4. Ids up to 2000 below are
			// old, get -1 and are dropped.
			if (id >= expected)
				offset = id - expected;
			else if (expected - id > 2000)
				offset = 62000 - expected + id;
			else {
				offset = -1;
			}
			// A packet 20 or more ahead, or one that would push buffered bytes past 70000, is
			// dropped and triggers resetQueue.
			if ((offset >= 20)
					|| (pendingBytes + packet.getByteCount() > 70000)) {
				resetQueue();
			} else {
				// A slot that is already filled keeps its first packet, so a duplicate is ignored.
				if ((offset >= 0) && (pendingPackets[offset] == null)) {
					pendingPackets[offset] = packet;
					pendingTypes[offset] = type;
					pendingBytes += packet.getByteCount();
				}
			}

			return false;
		}
	}

	/**
	 * Stamps the packet, then appends it with its id under monitor. If no head is set, the new
	 * entry becomes the head and one waiting thread is woken.
	 */
	private void enqueue(Packet packet) {
		int id = writeSequence(packet);

		int position = packet.getPosition();
		packet.skip(2);
		byte type = packet.readByte();
		packet.setPosition(position);

		boolean isFinal = type == 10;
		synchronized (monitor) {
			if (closing) {
				return;
			}

			closing = isFinal;

			// At 100 queued entries, acknowledges through the oldest id as if the peer had done
			// so, which removes at least that entry.
			if (sendQueue.size >= 100) {
				expireAcks(ackQueue.get(0));
			}

			sendQueue.add(packet);
			ackQueue.add(id);

			if (queueHead < 0) {
				queueHead = (sendQueue.size - 1);
				monitor.notify();
			}
		}
	}

	/**
	 * Waits once, for at most getTimeout() milliseconds, if anything is queued; it doesn't recheck
	 * the queue after waking.
	 */
	private void waitForSend() {
		synchronized (waitLock) {
			boolean empty;
			synchronized (monitor) {
				empty = sendQueue.isEmpty();
			}
			if (!empty)
				try {
					waitLock.wait(getTimeout());
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}
	}

	/**
	 * Builds a standalone control message of the given type, stamped with a sequence word but not
	 * queued.
	 */
	protected final Packet newMessage(byte type) {
		Packet message = new MessageBuffer(40);
		codec.writeMessage(type, message);
		message.flip();
		writeSequence(message);
		return message;
	}

	/**
	 * Removes from the front every entry whose id lies up to 2000 at or below ack, or at least
	 * 2000 above it (ids from before the counter wrapped). With ack 5, both 61990 and 3 go. It
	 * stops at the first entry that matches neither case, and queueHead moves back with each
	 * removal so it keeps pointing at the same packet.
	 */
	private void expireAcks(int ack) {
		synchronized (monitor) {
			boolean hadQueued;

			hadQueued = queueHead >= 0;

			while ((!sendQueue.isEmpty())

					&& ((ackQueue.get(0) <= ack && ackQueue
							.get(0) + 2000 >= ack)
							|| ackQueue.get(0) >= ack
									+ 2000)) {
				sendQueue.remove(0);
				ackQueue.remove(0);
				queueHead -= 1;
			}
			// If a head existed but its entry was removed, sending resumes from the new front.
			if ((hadQueued) && (!sendQueue.isEmpty())
					&& (queueHead < 0))
				queueHead = Math.max(queueHead, 0);
		}
	}

	private boolean deliver(Packet packet, int type) {
		if (codec.accepts(type)) {
			handler.onReceive(type, packet);
			return true;
		}

		return false;
	}

	/**
	 * Rewinds so that every unacknowledged packet is sent again from the front. When signalled, it
	 * also asks takeNext for a type-39 message first, then wakes all waiting threads.
	 */
	protected final void resetQueue() {
		synchronized (monitor) {
			if (signalled) {
				retryPending = true;
			}

			if (!sendQueue.isEmpty()) {
				queueHead = 0;
			}

			monitor.notifyAll();
		}
	}

	protected final void setReady(boolean value) {
		synchronized (monitor) {
			ready = value;
		}
	}

	protected final void clearState() {
		synchronized (monitor) {
			retryPending = false;
			ready = false;
		}

		signalled = false;
	}

	static {
		stateMasks= (new int[] { 1, 2, 4, 8, 16, 32, 64 });
	}
}
