/*
 * Acts as the MIDlet entry point. The constructor publishes the MIDlet and its Display through
 * static fields. startApp creates the shared HandlerUI only on the first start, so a resume after
 * a pause reuses it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class riz extends MIDlet implements HandlerUIIFace{
	public static MIDlet Midlet;
	public static Display display;
	public static HandlerUI H;
	public riz() {
		Midlet = this;
		display = Display.getDisplay(this);
	}
	public void changeSet() {

	}

	protected void pauseApp() {

	}

	protected void destroyApp(boolean unconditional) {

	}

	protected void startApp() {
		if (H == null)
			H = new HandlerUI(this);

	}
}
