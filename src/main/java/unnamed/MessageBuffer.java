package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * A packet's bytes in a growable array. Writes move the position and push the length ahead of
 * them; flip sets the length to the position and goes back to 0. Numbers are big-endian, and a
 * String is a short byte count and its UTF-8 bytes.
 */
public class MessageBuffer implements Packet {
	private byte data[];

	private int position;

	private int length;

	public MessageBuffer(int capacity) {
		data = new byte[capacity];
	}

	/**
	 * A received packet, to be read from 0.
	 */
	public MessageBuffer(byte received[]) {
		data = received;
		length = received.length;
	}

	public final void flip() {
		length = position;
		position = 0;
	}

	public final int getLength() {
		return length;
	}

	public final int getPosition() {
		return position;
	}

	public final void setPosition(int newPosition) {
		position = newPosition;
	}

	public final void skip(int count) {
		position += count;
	}

	public final int getByteCount() {
		return data.length;
	}

	public final byte readByte() {
		if (position >= length)
			throw new ArrayIndexOutOfBoundsException(position);
		return data[position++];
	}

	public final short readShort() {
		return (short) (readByte() << 8 | readByte() & 0xFF);
	}

	public final int readInt() {
		return readShort() << 16 | readShort() & 0xFFFF;
	}

	public final String readString() {
		int count = readShort() & 0xFFFF;
		if (position + count > length)
			throw new ArrayIndexOutOfBoundsException(position + count);
		position += count;
		try {
			return new String(data, position - count, count, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final void writeByte(byte value) {
		if (position == data.length) {
			byte grown[] = new byte[data.length * 2 + 16];
			System.arraycopy(data, 0, grown, 0, position);
			data = grown;
		}
		data[position++] = value;
		if (position > length)
			length = position;
	}

	public final void writeShort(short value) {
		writeByte((byte) (value >> 8));
		writeByte((byte) value);
	}

	public final void writeInt(int value) {
		writeShort((short) (value >> 16));
		writeShort((short) value);
	}

	public final void writeString(String value) {
		try {
			byte bytes[] = value.getBytes("UTF-8");
			writeShort((short) bytes.length);
			for (int i = 0; i < bytes.length; i++)
				writeByte(bytes[i]);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public final byte[] toByteArray() {
		byte bytes[] = new byte[length];
		System.arraycopy(data, 0, bytes, 0, length);
		return bytes;
	}
}
