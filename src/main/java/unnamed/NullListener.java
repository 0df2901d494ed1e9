/*
 * Gives every handler callback an empty body, so BaseChannel.open can install it and have later
 * events discarded.
 */
package unnamed;

final class NullListener implements Packet {
	public final void onConnect() {
	}

	public final void onDisconnect() {
	}

	public final void onTimeout() {
	}

	public final void onPause() {
	}

	public final void onStateChanged(boolean idle, boolean active) {
	}

	public final void onReset() {
	}

	public final void onReceive(int type, Packet packet) {
	}

	public final void onFinish() {
	}
}
