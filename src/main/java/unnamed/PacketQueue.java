/*
 * Keeps items in an array that starts with 16 slots and doubles when it is full.
 */
package unnamed;

/**
 * A growable list of objects in the order they were added.
 */
final class PacketQueue {
	public int size;

	private Object items[] = new Object[16];

	public void add(Object item) {
		if (size == items.length) {
			Object grown[] = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	public Object get(int index) {
		return items[index];
	}

	public void remove(int index) {
		// Removing index 1 of 3 copies one item from slot 2 to slot 1 and then clears slot 2, so
		// no reference is left behind.
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		items[--size] = null;
	}

	public void clear() {
		while (size > 0)
			items[--size] = null;
	}

	public boolean isEmpty() {
		return size == 0;
	}
}
