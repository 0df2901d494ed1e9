/*
 * Stand-in for the app's HTTP server, which can't be had here. It speaks the channel's wire format
 * (../shared/DESIGN.md, "Wire format") to one client on localhost: it takes the client's ids in
 * order and acks them, answers a login, echoes each text, resends on request and forgets the client
 * on logout. It prints one line per packet received. Run: java stubs/ChannelServer.java PORT
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ChannelServer {
	/** Ids run 1 to 62000 on both sides. */
	static final int IDS = 62000;

	/** Last client id taken in order: the ack that every answer carries. */
	static int received;

	static int nextId = 1;

	/** Client packets that came early, by id. */
	static final Map<Integer, byte[]> early = new TreeMap<>();

	/** Numbered packets sent and not yet acked, in order: id to type and body. */
	static final Map<Integer, byte[]> unacked = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0])), 0);
		server.createContext("/", ChannelServer::exchange);
		server.start();
		System.out.println("listening on port " + args[0]);
	}

	static synchronized void exchange(HttpExchange http) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(http.getRequestBody().readAllBytes()));
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		boolean logout = false;
		while (in.available() > 0) {
			byte packet[] = new byte[in.readUnsignedShort()];
			in.readFully(packet);
			logout |= take(packet, answer);
		}
		write(answer, 0, new byte[] { 32 });
		if (logout)
			forget();
		byte bytes[] = answer.toByteArray();
		http.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = http.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Returns true for a logout. */
	static boolean take(byte packet[], ByteArrayOutputStream answer) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
		int type = in.readByte();
		String text = null;
		if (type == 1) {
			in.readInt();
			in.readShort();
			in.readShort();
			in.readShort();
			text = readString(in);
		}
		in.readShort();
		int seq = in.readInt();
		int id = seq & 0xFFFF, ack = seq >>> 16;
		byte body[] = in.readAllBytes();
		if (type == 2)
			text = readString(new DataInputStream(new ByteArrayInputStream(body)));
		System.out.println("type " + type + " id " + id + " ack " + ack + (text == null ? "" : " text " + text));
		// A login from a client that has received nothing starts afresh.
		if (type == 1 && ack == 0)
			forget();
		expire(ack);
		if (id == 0) {
			if (type == 39)
				for (Map.Entry<Integer, byte[]> sent : unacked.entrySet())
					write(answer, sent.getKey(), sent.getValue());
			return false;
		}
		int offset = Math.floorMod(id - received - 1, IDS);
		if (offset >= 2000)
			return false;
		early.put(id, packet(type, body));
		boolean logout = false;
		byte next[];
		while ((next = early.remove(received % IDS + 1)) != null) {
			received = received % IDS + 1;
			logout |= handle(next, answer);
		}
		return logout;
	}

	static boolean handle(byte packet[], ByteArrayOutputStream answer) throws IOException {
		if (packet[0] == 1 || packet[0] == 2) {
			int id = nextId;
			nextId = nextId % IDS + 1;
			unacked.put(id, packet);
			write(answer, id, packet);
		}
		return packet[0] == 10;
	}

	/** The client has every packet up to ack: they leave the unacked list. */
	static void expire(int ack) {
		if (!unacked.containsKey(ack))
			return;
		for (Iterator<Integer> ids = unacked.keySet().iterator(); ids.hasNext();)
			if (ids.next() == ack) {
				ids.remove();
				return;
			} else
				ids.remove();
	}

	static void forget() {
		received = 0;
		nextId = 1;
		early.clear();
		unacked.clear();
	}

	static byte[] packet(int type, byte body[]) {
		byte packet[] = new byte[body.length + 1];
		packet[0] = (byte) type;
		System.arraycopy(body, 0, packet, 1, body.length);
		return packet;
	}

	/** Writes one server packet: length, type, seq (the ack and the id), body. */
	static void write(ByteArrayOutputStream answer, int id, byte packet[]) throws IOException {
		DataOutputStream out = new DataOutputStream(answer);
		out.writeShort(packet.length + 4);
		out.writeByte(packet[0]);
		out.writeInt(received << 16 | id);
		out.write(packet, 1, packet.length - 1);
	}

	static String readString(DataInputStream in) throws IOException {
		byte bytes[] = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
