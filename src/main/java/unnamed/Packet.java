package unnamed;

/**
 * The one type that every part of the channel shares: a buffer, a codec, a handler, a timer or a
 * timer's target. Each member does nothing by default, so that a class overrides only its own role.
 */
public interface Packet {
	// buffer
	default void flip() {
	}

	default int getLength() {
		return 0;
	}

	default int getPosition() {
		return 0;
	}

	default void setPosition(int position) {
	}

	default void skip(int count) {
	}

	default int getByteCount() {
		return 0;
	}

	default byte readByte() {
		return 0;
	}

	default short readShort() {
		return 0;
	}

	default int readInt() {
		return 0;
	}

	default String readString() {
		return null;
	}

	default void writeByte(byte value) {
	}

	default void writeShort(short value) {
	}

	default void writeInt(int value) {
	}

	default void writeString(String value) {
	}

	/**
	 * The bytes from 0 up to the length.
	 */
	default byte[] toByteArray() {
		return null;
	}

	// codec
	default boolean isQueueable() {
		return false;
	}

	/**
	 * Writes the header of a packet of this type, with 0 for its length and sequence.
	 */
	default void writeMessage(byte type, Packet message) {
	}

	default boolean accepts(int type) {
		return false;
	}

	// handler
	default void onConnect() {
	}

	default void onTimeout() {
	}

	default void onStateChanged(boolean idle, boolean active) {
	}

	default void onReceive(int type, Packet packet) {
	}

	// timer and its target
	default int schedule(Packet target, long delay) {
		return 0;
	}

	default void cancel(int id) {
	}

	default void onTimer(int id) {
	}
}
