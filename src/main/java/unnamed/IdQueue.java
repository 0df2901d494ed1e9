/*
 * Stores ints in a PacketQueue as boxed Integers and unboxes them on get, so indexes follow
 * PacketQueue's rules.
 */
package unnamed;

/**
 * A PacketQueue of ints.
 */
final class IdQueue {
	private final PacketQueue ids = new PacketQueue();

	public void add(int id) {
		ids.add(new Integer(id));
	}

	public int get(int index) {
		return ((Integer) ids.get(index)).intValue();
	}

	public void remove(int index) {
		ids.remove(index);
	}

	public void clear() {
		ids.clear();
	}
}
