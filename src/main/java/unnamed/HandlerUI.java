/*
 * Builds the MIDlet's single screen and runs its HTTP channel, serving as that channel's handler,
 * codec and timer. The constructor fills and shows the form, creates the channel and connects it.
 * Send, Connect and Exit arrive through commandAction and drive the channel. A type-1 answer to
 * the login from onConnect turns the status online, and other answers append their text. schedule
 * and cancel share the tasks table, so a timer can be cancelled by the number it was given.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The start: the channel's handler, codec and timer, and the one Form that shows the status, a
 * field for a message and each text received.
 */
public class HandlerUI implements Packet, CommandListener {
	final HttpChannel channel;

	final Form form;

	final StringItem status;

	final TextField message;

	final Command sendCommand;

	final Command connectCommand;

	final Command exitCommand;

	private final Timer timer;

	/**
	 * Tasks not yet run or cancelled, keyed by their Integer id, so that cancel can find one by
	 * number.
	 */
	private final Hashtable tasks;

	private int lastTaskId;

	public HandlerUI(HandlerUIIFace owner) {
		timer = new Timer();
		tasks = new Hashtable();
		status = new StringItem("Status: ", "connecting");
		message = new TextField("Message", "", 256, TextField.ANY);
		sendCommand = new Command("Send", Command.OK, 1);
		connectCommand = new Command("Connect", Command.SCREEN, 2);
		exitCommand = new Command("Exit", Command.EXIT, 3);
		form = new Form("riz");
		form.append(status);
		form.append(message);
		form.addCommand(sendCommand);
		form.addCommand(connectCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		riz.display.setCurrent(form);
		// Passing this three times makes the form the channel's handler, codec and timer; a
		// missing or non-numeric Server-Port makes parseInt throw before connect is reached.
		channel = new HttpChannel(this, null, this, this, null, riz.Midlet.getAppProperty("Server-Host"),
				Integer.parseInt(riz.Midlet.getAppProperty("Server-Port")), null, null);
		channel.connect();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == sendCommand) {
			if (channel.isWritable()) {
				// The header goes first, then the text; 40 is only a starting size, since
				// MessageBuffer doubles its array whenever a write finds it full.
				Packet text = new MessageBuffer(40);
				writeMessage((byte) 2, text);
				text.writeString(message.getString());
				channel.send(text);
			} else
				status.setText("offline");
		} else if (command == connectCommand) {
			// Connect acts only in state 0, the state a channel falls to once it has given up; in
			// any other state the command is ignored.
			if (channel.getState() == 0) {
				status.setText("connecting");
				channel.reset();
				channel.connect();
			}
		} else if (command == exitCommand) {
			channel.shutdown();
			channel.close();
			riz.Midlet.notifyDestroyed();
		}
	}

	/**
	 * Type 1 carries the longer login header with User-Name from riz.jad; every other type one
	 * short.
	 */
	public void writeMessage(byte type, Packet packet) {
		packet.writeShort((short) 0);
		packet.writeByte(type);
		if (type == 1) {
			packet.writeInt(0);
			packet.writeShort((short) 0);
			packet.writeShort((short) 0);
			packet.writeShort((short) 0);
			packet.writeString(riz.Midlet.getAppProperty("User-Name"));
		}
		packet.writeShort((short) 0);
		packet.writeInt(0);
	}

	public boolean accepts(int type) {
		return type == 1 || type == 2;
	}

	public void onConnect() {
		Packet login = new MessageBuffer(40);
		writeMessage((byte) 1, login);
		channel.send(login);
	}

	public void onReceive(int type, Packet packet) {
		if (type == 1) {
			// A type-1 packet is the reply to the login from onConnect; every other accepted type
			// carries a text, appended as a new form item below the field.
			channel.signal();
			status.setText("online");
		} else
			form.append(packet.readString());
	}

	/**
	 * Both flags are ignored, so every state change shows offline, until the next login reply sets
	 * online again.
	 */
	public void onStateChanged(boolean idle, boolean active) {
		status.setText("offline");
	}

	public int schedule(final Packet target, long delay) {
		final Integer id;
		synchronized (tasks) {
			// Ids start at 1 and only grow; the lock keeps two callers from taking the same one.
			id = new Integer(++lastTaskId);
		}
		TimerTask task = new TimerTask() {
			public void run() {
				// The entry is removed before the call, so a cancel made during or after onTimer
				// finds nothing and does nothing.
				tasks.remove(id);
				target.onTimer(id.intValue());
			}
		};
		// The task is registered before it is scheduled, so one that fires at once removes its own
		// entry instead of leaving a stale one behind.
		tasks.put(id, task);
		timer.schedule(task, delay);
		return id.intValue();
	}

	public void cancel(int id) {
		TimerTask task = (TimerTask) tasks.remove(new Integer(id));
		if (task != null)
			task.cancel();
	}
}
