/*
 * Stand-in for the game's online server, which is not rebuilt: a plain HTTP server on 127.0.0.1
 * that speaks the protocol GameSession sends and reads, and answers from what players have posted,
 * kept in memory. Run it with: java -cp target/classes RaceServer PORT
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RaceServer {

	static final int MAGIC = -167728577;
	static final int WRONG_PASSWORD = 1, NAME_TAKEN = 2, NO_PLAYER = 3, SESSION_OVER = 4, NO_CHALLENGE = 5, ALREADY_FRIENDS = 6,
		NO_MESSAGE = 7, EMPTY_FIELD = 8;

	static class Player {
		int id;
		String name, password, session, profileName = "";
		/** Who sees the player's results, as the profile options choose: 0 friends, 1 everyone, 2 nobody else. */
		int visibility = 1;
		long lastVisit, previousVisit;
		Set<Integer> friends = new HashSet<>(), ignored = new HashSet<>();
	}

	static class Result {
		int id, player, course, seconds, challenge;
		long time;
		byte[] ghost;
	}

	static class Message {
		int id, from, to;
		long time;
		String text, subject;
	}

	static class News {
		int id, player, other, value;
		byte kind;
		long time;
		String summary = "", text = "";
	}

	final List<Player> players = new ArrayList<>();
	final List<Result> results = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	final List<News> news = new ArrayList<>();
	int lastId;
	HttpServer http;

	public static void main(String[] args) throws IOException {
		new RaceServer().start(Integer.parseInt(args[0]));
		System.out.println("RaceServer listening on 127.0.0.1:" + args[0]);
	}

	public void start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		try {
			DataInputStream body = new DataInputStream(exchange.getRequestBody());
			if (body.readInt() != MAGIC || body.readByte() != 32 || body.readByte() != 0) {
				throw new IOException("not a game request");
			}
			byte[] packet = new byte[body.readInt()];
			body.readFully(packet);
			Reply reply = new Reply();
			if (body.readInt() != crc32(1593257123, packet)) {
				reply.alert(0);
			} else {
				synchronized (this) {
					answer(new DataInputStream(new ByteArrayInputStream(packet)), reply);
				}
			}
			answer = reply.bytes();
		} catch (IOException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	/** The CRC-32 of data continued from seed, as the client computes its checksum. */
	static int crc32(int seed, byte[] data) {
		int crc = ~seed;
		for (byte b : data) {
			crc ^= b & 0xff;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 1) != 0 ? 0xedb88320 ^ (crc >>> 1) : crc >>> 1;
			}
		}
		return ~crc;
	}

	static String text(DataInputStream in) throws IOException {
		byte[] data = new byte[in.readShort()];
		in.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}

	/** The records of one answer. */
	static class Reply {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(buffer);
		int count;

		DataOutputStream record(int type) throws IOException {
			count++;
			out.writeByte(type);
			return out;
		}

		void alert(int code) throws IOException {
			record(0).writeByte(code);
		}

		void text(String text) throws IOException {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			out.writeShort(data.length);
			out.write(data);
		}

		byte[] bytes() throws IOException {
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			DataOutputStream head = new DataOutputStream(all);
			head.writeInt(MAGIC);
			head.writeInt(0);
			head.writeShort(count);
			buffer.writeTo(all);
			return all.toByteArray();
		}
	}

	void answer(DataInputStream in, Reply reply) throws IOException {
		byte type = in.readByte();
		String session = in.readUTF();
		in.readShort();
		in.readShort();
		if (in.readInt() != 1810844000) {
			reply.alert(0);
			return;
		}
		if (type == 0 || type == 1) {
			String name = text(in);
			String password = text(in);
			Player player = byName(name);
			if (name.isEmpty() || password.isEmpty()) {
				reply.alert(EMPTY_FIELD);
			} else if (type == 1 && player != null) {
				reply.alert(NAME_TAKEN);
			} else if (type == 0 && (player == null || !player.password.equals(password))) {
				reply.alert(WRONG_PASSWORD);
			} else {
				if (player == null) {
					player = new Player();
					player.id = ++lastId;
					player.name = name;
					player.password = password;
					player.lastVisit = System.currentTimeMillis();
					players.add(player);
				}
				profile(player, reply);
			}
			return;
		}
		Player found = null;
		for (Player p : players) {
			if (!session.isEmpty() && session.equals(p.session)) {
				found = p;
			}
		}
		if (found == null) {
			reply.alert(SESSION_OVER);
			return;
		}
		Player me = found;
		switch (type) {
			case 2 -> rename(me, text(in), reply);
			case 3 -> {
				me.password = text(in);
				reply.record(1);
			}
			case 4 -> {
				Player sender = byName(text(in));
				messages(me, m -> m.to == me.id && sender != null && m.from == sender.id, in.readInt(), in.readInt(), reply);
			}
			case 5 -> {
				me.profileName = text(in);
				me.visibility = in.readByte();
				reply.record(1);
			}
			case 6 -> {
				String name = text(in).toLowerCase();
				players(me, p -> p != me && p.name.toLowerCase().startsWith(name), in.readInt(), in.readInt(), reply);
			}
			case 7 -> progress(me, in.readByte(), in.readInt(), in.readInt(), reply);
			case 8 -> unlink(me, in.readInt(), in.readInt(), reply);
			case 9 -> players(me, p -> me.friends.contains(p.id), in.readInt(), in.readInt(), reply);
			case 10 -> {
				byte mode = in.readByte();
				int other = in.readInt();
				Predicate<Message> inbox = m -> m.to == me.id && !me.ignored.contains(m.from);
				messages(me, mode == 1 ? inbox : m -> m.to == me.id && m.from == other || m.from == me.id && m.to == other, in.readInt(),
					in.readInt(), reply);
			}
			case 11 -> submit(me, in, reply);
			case 12 -> leaderboard(me, in, reply);
			case 13 -> message(me, in, reply);
			case 14 -> {
				int player = in.readInt();
				byte mode = in.readByte();
				items(mode == 2 ? player : me.id, in.readInt(), in.readInt(), reply);
			}
			case 15 -> reply.record(2).writeInt(++lastId);
			case 16 -> challenges(me, in.readInt(), in.readInt(), in.readInt(), reply);
			default -> reply.alert(0);
		}
	}

	Player byName(String name) {
		for (Player p : players) {
			if (p.name.equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}

	Player byId(int id) {
		for (Player p : players) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	/** Logs the player in: the profile record with a new session and the counts of what is new. */
	void profile(Player player, Reply reply) throws IOException {
		player.session = "s" + player.id + "-" + System.nanoTime();
		player.previousVisit = player.lastVisit;
		player.lastVisit = System.currentTimeMillis();
		int messagesNew = 0, requests = 0, challenges = 0;
		for (News n : news) {
			if (n.player == player.id && n.time > player.previousVisit) {
				if (n.kind == 1) {
					messagesNew++;
				} else if (n.kind == 4) {
					requests++;
				} else if (n.kind == 3) {
					challenges++;
				}
			}
		}
		DataOutputStream out = reply.record(3);
		out.writeInt(player.id);
		reply.text(player.name);
		out.writeUTF(player.session);
		out.writeInt(messagesNew);
		out.writeInt(requests);
		out.writeInt(challenges);
		out.writeLong(player.previousVisit);
		out.writeLong(player.lastVisit);
	}

	void rename(Player me, String name, Reply reply) throws IOException {
		Player other = byName(name);
		if (name.isEmpty()) {
			reply.alert(EMPTY_FIELD);
		} else if (other != null && other != me) {
			reply.alert(NAME_TAKEN);
		} else {
			me.name = name;
			reply.record(1);
		}
	}

	static <T> List<T> page(List<T> all, int size, int offset) {
		return all.subList(Math.min(Math.max(offset, 0), all.size()), Math.min(Math.max(offset, 0) + size, all.size()));
	}

	int raceCount(int player) {
		int count = 0;
		for (Result r : results) {
			count += r.player == player ? 1 : 0;
		}
		return count;
	}

	/** A player list (record 5). */
	void players(Player me, Predicate<Player> which, int size, int offset, Reply reply) throws IOException {
		List<Player> found = new ArrayList<>(players.stream().filter(which).toList());
		DataOutputStream out = reply.record(5);
		out.writeInt(page(found, size, offset).size());
		for (Player p : page(found, size, offset)) {
			out.writeInt(p.id);
			out.writeLong(p.lastVisit);
			out.writeLong(0);
			reply.text(p.name);
			out.writeByte(me.friends.contains(p.id) ? 1 : 0);
			out.writeInt(raceCount(p.id));
			out.writeBoolean(me.friends.contains(p.id));
		}
		out.writeInt(found.size());
	}

	/** A message list (record 4), newest first. */
	void messages(Player me, Predicate<Message> which, int size, int offset, Reply reply) throws IOException {
		List<Message> found = new ArrayList<>(messages.stream().filter(which).toList());
		found.sort(Comparator.comparingLong((Message m) -> m.time).reversed());
		DataOutputStream out = reply.record(4);
		out.writeInt(page(found, size, offset).size());
		for (Message m : page(found, size, offset)) {
			out.writeInt(m.id);
			out.writeLong(m.time);
			reply.text(m.text);
			reply.text(m.subject);
			out.writeShort(0);
			out.writeBoolean(m.from == me.id);
		}
		out.writeInt(found.size());
	}

	void tell(int player, byte kind, int other, int value, String summary, String text) {
		News n = new News();
		n.id = ++lastId;
		n.time = System.currentTimeMillis();
		n.player = player;
		n.kind = kind;
		n.other = other;
		n.value = value;
		n.summary = summary;
		n.text = text;
		news.add(n);
	}

	/** The news items of a player (record 7), newest first. */
	void items(int player, int size, int offset, Reply reply) throws IOException {
		List<News> found = new ArrayList<>(news.stream().filter(n -> n.player == player).toList());
		found.sort(Comparator.comparingLong((News n) -> n.time).reversed());
		DataOutputStream out = reply.record(7);
		out.writeInt(page(found, size, offset).size());
		for (News n : page(found, size, offset)) {
			out.writeInt(n.id);
			out.writeLong(n.time);
			out.writeByte(n.kind);
			out.writeInt(n.value);
			Player other = byId(n.other);
			reply.text(other == null ? "" : other.name);
			out.writeInt(n.other);
			reply.text(n.summary);
			reply.text(n.text);
			out.writeUTF("");
			out.writeInt(0);
		}
		out.writeInt(found.size());
	}

	/** A new message (subMode 1 to a player, 2 a reply to a message), a deletion (3) or a quoting reply (4). */
	void message(Player me, DataInputStream in, Reply reply) throws IOException {
		int value = in.readInt();
		byte mode = in.readByte();
		int target = in.readInt();
		String text = text(in);
		String subject = text(in);
		Message original = null;
		for (Message m : messages) {
			if (m.id == value) {
				original = m;
			}
		}
		if (mode == 3) {
			if (original == null || original.to != me.id && original.from != me.id) {
				reply.alert(NO_MESSAGE);
				return;
			}
			messages.remove(original);
		} else {
			Message m = new Message();
			m.from = me.id;
			if (mode == 1) {
				m.to = target;
			} else if (original != null) {
				m.to = original.from == me.id ? original.to : original.from;
			} else {
				reply.alert(NO_MESSAGE);
				return;
			}
			if (byId(m.to) == null) {
				reply.alert(NO_PLAYER);
				return;
			}
			m.id = ++lastId;
			m.time = System.currentTimeMillis();
			m.text = mode == 4 ? subject : text;
			m.subject = mode == 4 ? "" : subject;
			messages.add(m);
			if (!byId(m.to).ignored.contains(me.id)) {
				tell(m.to, (byte) 1, me.id, m.id, m.subject, m.text);
			}
		}
		reply.record(1);
	}

	/**
	 * Type 0: a friend request from one player to another, made mutual once both asked; type 1:
	 * a challenge taken up; type 2: a challenge sent in answer to a message.
	 */
	void progress(Player me, byte type, int from, int to, Reply reply) throws IOException {
		if (type == 0) {
			Player asker = byId(from == me.id ? from : to);
			Player other = byId(from == me.id ? to : from);
			if (other == null) {
				reply.alert(NO_PLAYER);
				return;
			}
			if (asker.friends.contains(other.id)) {
				reply.alert(ALREADY_FRIENDS);
				return;
			}
			boolean asked = false;
			for (News n : news) {
				asked |= n.kind == 4 && n.player == asker.id && n.other == other.id;
			}
			if (asked) {
				asker.friends.add(other.id);
				other.friends.add(asker.id);
				news.removeIf(n -> n.kind == 4 && n.player == asker.id && n.other == other.id);
			} else {
				tell(other.id, (byte) 4, asker.id, 0, "", "");
			}
		} else if (type == 2) {
			for (Message m : messages) {
				if (m.id == to && m.to == me.id) {
					tell(m.from, (byte) 3, me.id, from, "", "");
				}
			}
		} else {
			news.removeIf(n -> n.kind == 3 && n.player == me.id && (n.other == from || n.value == to));
		}
		reply.record(1);
	}

	/** Ends a friendship, or ignores the sender of a message. */
	void unlink(Player me, int first, int second, Reply reply) throws IOException {
		if (second == me.id) {
			me.friends.remove(first);
			Player other = byId(first);
			if (other != null) {
				other.friends.remove(me.id);
			}
		} else {
			for (Message m : messages) {
				if (m.id == second && m.to == me.id) {
					me.ignored.add(m.from);
				}
			}
		}
		reply.record(1);
	}

	/** A finished race with its ghost; answered with its course leaderboard. */
	void submit(Player me, DataInputStream in, Reply reply) throws IOException {
		text(in);
		text(in);
		in.readShort();
		Result r = new Result();
		r.id = ++lastId;
		r.player = me.id;
		r.time = System.currentTimeMillis();
		r.course = in.readInt();
		r.seconds = in.readInt();
		text(in);
		in.readInt();
		in.skipBytes(in.readShort());
		r.ghost = new byte[in.readInt()];
		in.readFully(r.ghost);
		int challenge = in.readInt();
		// A race joins a challenge only on its course; a new challenge id has no results yet.
		r.challenge = results.stream().anyMatch(o -> o.challenge == challenge && o.course != r.course) ? 0 : challenge;
		results.add(r);
		for (Result owner : results) {
			if (owner.challenge == r.challenge && owner.player != me.id && r.challenge != 0) {
				tell(owner.player, (byte) 2, me.id, r.challenge, new String(formatTime(r.seconds)), new String(formatTime(r.seconds)));
				break;
			}
		}
		int[] view = new int[6];
		if (in.readBoolean()) {
			in.readShort();
			view = snapshot(in);
		}
		courseResults(me, r.course, view, -1, r, reply);
	}

	/** The course leaderboard: of everyone, of one player, or of a challenge with its ghosts. */
	void leaderboard(Player me, DataInputStream in, Reply reply) throws IOException {
		text(in);
		text(in);
		in.readShort();
		int course = in.readInt();
		int[] view = snapshot(in);
		courseResults(me, course, view, in.readInt(), null, reply);
	}

	/** Reads the view a leaderboard request carries: {player or challenge, kind, players, period, ghosts, page size}. */
	static int[] snapshot(DataInputStream in) throws IOException {
		int payload = in.readInt();
		int kind = in.readByte();
		int who = in.readByte();
		int period = in.readByte();
		in.readShort();
		boolean ghosts = in.readBoolean();
		return new int[] { payload, kind, who, period, ghosts ? 1 : 0, in.readInt() };
	}

	void courseResults(Player me, int course, int[] view, int offset, Result own, Reply reply) throws IOException {
		int size = view.length > 5 && view[5] > 0 ? view[5] : 20;
		long since = 0;
		if (view[3] > 0) {
			Calendar start = Calendar.getInstance();
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			if (view[3] == 1) {
				start.set(Calendar.DAY_OF_YEAR, 1);
			} else if (view[3] == 2) {
				start.set(Calendar.DAY_OF_MONTH, 1);
			} else if (view[3] == 3) {
				start.add(Calendar.DAY_OF_MONTH, -7);
			}
			since = start.getTimeInMillis();
		}
		List<Result> rows = new ArrayList<>();
		for (Result r : results) {
			Player owner = byId(r.player);
			boolean shown = owner.visibility == 1 || owner == me || owner.visibility == 0 && owner.friends.contains(me.id);
			boolean match = view[1] == 2 && view[0] != 0 ? r.challenge == view[0]
				: r.course == course && (view[1] != 1 || r.player == view[0]);
			boolean who = view[2] == 0 || view[2] == 1 && me.friends.contains(r.player) || view[2] == 2 && r.player == me.id;
			if (shown && match && who && r.time >= since) {
				rows.add(r);
			}
		}
		rows.sort(Comparator.comparingInt((Result r) -> r.seconds).reversed());
		if (view[1] == 2 && view[0] != 0 && !rows.isEmpty()) {
			Result first = rows.stream().min(Comparator.comparingInt(r -> r.id)).get();
			rows.remove(first);
			rows.add(0, first);
		} else if (view[1] == 2 && view[0] != 0) {
			reply.alert(NO_CHALLENGE);
			return;
		}
		if (offset < 0) {
			offset = own == null ? 0 : rows.indexOf(own) / size * size;
		}
		DataOutputStream out = reply.record(6);
		List<Result> shown = page(rows, size, offset);
		out.writeInt(shown.size());
		for (Result r : shown) {
			out.writeInt(r.id);
			out.writeLong(r.time);
			out.writeInt(r.course);
			out.writeInt(rows.indexOf(r) + 1);
			out.writeInt(r.player);
			out.writeInt(r.seconds);
			reply.text(byId(r.player).name);
			out.writeShort(0);
			boolean ghost = view[4] != 0 && r.ghost.length > 0;
			out.writeInt(ghost ? r.ghost.length : 0);
			if (ghost) {
				out.write(r.ghost);
			}
		}
		out.writeInt(rows.size());
		out.writeInt(0);
		out.writeInt(0);
	}

	/** Challenges (record 8): one by its code, or all of them, newest first. */
	void challenges(Player me, int code, int size, int offset, Reply reply) throws IOException {
		List<Result> found = new ArrayList<>();
		for (Result r : results) {
			boolean first = results.stream().noneMatch(o -> o.challenge == r.challenge && o.id < r.id);
			if (r.challenge != 0 && first && (code == 0 || r.challenge == code)) {
				found.add(r);
			}
		}
		if (code != 0 && found.isEmpty()) {
			reply.alert(NO_CHALLENGE);
			return;
		}
		found.sort(Comparator.comparingLong((Result r) -> r.time).reversed());
		DataOutputStream out = reply.record(8);
		out.writeInt(page(found, size, offset).size());
		for (Result r : page(found, size, offset)) {
			out.writeInt(r.challenge);
			out.writeLong(r.time);
			out.writeLong(0);
			out.writeInt(r.player);
			reply.text(byId(r.player).name);
			reply.text("");
			out.writeLong(0);
			out.writeByte(0);
			out.writeInt(r.course);
			out.writeInt(r.ghost.length > 8 ? 1 : 0);
			out.writeInt(0);
		}
		out.writeInt(found.size());
	}

	/** A race time as the client shows it: the inverted value back to minutes and seconds. */
	static byte[] formatTime(int seconds) {
		int millis = (int) (Integer.MAX_VALUE - (long) seconds - 30000L);
		int rounded = (millis + 500) / 1000;
		return String.format("%dm%02ds", rounded / 60, rounded % 60).getBytes(StandardCharsets.ISO_8859_1);
	}
}
