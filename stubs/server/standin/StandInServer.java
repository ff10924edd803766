/*
 * Stand-in for the app's server, which can't be had: its REST API and its socket.io chat, kept in
 * memory and starting empty. Started in-process by the tests and by the start command, on the
 * localhost addresses that R.string.URL and R.string.PORT name. Replies take the shape and key
 * order that the app's parsers read.
 */
package standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class StandInServer {
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final DateTimeFormatter DOB = DateTimeFormatter.ofPattern("dd/MM/uuuu")
			.withResolverStyle(ResolverStyle.STRICT);
	/** The live chat event; SocketClient takes events of any name. */
	static final String NEW_MESSAGE = "newMessage";

	private final String baseUrl;
	private final HttpServer http;
	private final SocketIOServer io;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final List<Chat> chats = new ArrayList<>();
	private final Map<String, Set<SocketIOClient>> online = new HashMap<>();
	private int nextId = 1;

	static final class User {
		String id, name, username, email, password, token = "", userType = "0", dob = "", gender = "",
				interests = "", status = "", lookingFor = "", services = "", deviceToken = "";
		Double latitude, longitude;
		byte[] image;
		final Set<String> blocked = new LinkedHashSet<>();
	}

	static final class Chat {
		String id, from, to, text;
		long time;
		boolean read;
	}

	private StandInServer(String url, String socketUrl) throws IOException {
		baseUrl = url;
		URI rest = URI.create(url);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), rest.getPort()), 0);
		http.createContext("/", this::handle);
		Configuration config = new Configuration();
		config.setHostname(URI.create(socketUrl).getHost());
		config.setPort(URI.create(socketUrl).getPort());
		config.getSocketConfig().setReuseAddress(true);
		io = new SocketIOServer(config);
		io.addEventListener("newUser", String.class, (client, userId, ack) -> bind(client, userId));
		io.addEventListener("sendMessage", Map.class, this::onSendMessage);
		io.addDisconnectListener(this::unbind);
	}

	/** Starts both servers; stop() frees their ports. */
	public static StandInServer start(String url, String socketUrl) throws IOException {
		StandInServer server = new StandInServer(url, socketUrl);
		server.http.start();
		server.io.start();
		return server;
	}

	public void stop() {
		io.stop();
		http.stop(0);
	}

	// ---- HTTP ----

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/images/")) {
				User owner = users.get(path.substring("/images/".length()).replace(".png", ""));
				send(exchange, owner == null || owner.image == null ? 404 : 200,
						owner == null || owner.image == null ? new byte[0] : owner.image, "image/png");
				return;
			}
			Map<String, String> in = params(exchange);
			String reply;
			synchronized (this) {
				reply = route(exchange.getRequestMethod(), path, in,
						exchange.getRequestHeaders().getFirst("api_key"));
			}
			send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8), "application/json");
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(exchange, 500, error("500", e.toString()).getBytes(StandardCharsets.UTF_8), "application/json");
		}
	}

	private String route(String method, String path, Map<String, String> in, String apiKey) {
		switch (path) {
		case "/signup":
			return signup(in);
		case "/login":
			return login(in);
		case "/forgotPassword":
			return byEmail(in.get("email")) != null ? Json.of(Json.obj("status", true, "msg",
					Json.obj("success", "A new password has been sent."))) : Json.of(Json.obj("status", false, "error",
					Json.obj("code", "404", "message", "Email not found.")));
		default:
		}
		User me = null;
		for (User user : users.values()) {
			if (!user.token.isEmpty() && user.token.equals(apiKey)) {
				me = user;
			}
		}
		if (me == null) {
			return error("401", "Invalid API Key.");
		}
		switch (method + " " + path) {
		case "POST /logout":
			me.token = "";
			me.deviceToken = "";
			return ok();
		case "POST /updateLocation":
			me.latitude = Double.valueOf(in.get("latitude"));
			me.longitude = Double.valueOf(in.get("longitude"));
			return ok();
		case "GET /peopleAroundMe":
			return around(me, in, false);
		case "GET /buddiesAroundMe":
			return around(me, in, true);
		case "POST /blockUser":
			me.blocked.add(in.get("blockedUserId"));
			return ok();
		case "POST /unblockUser":
			me.blocked.remove(in.get("blockedUserId"));
			return ok();
		case "GET /showProfile":
			return Json.of(success(Json.obj("data", Json.obj("_id", me.id, "email", me.email,
					"user_token", me.token, "username", me.username, "name", me.name, "age", age(me.dob),
					"dob", me.dob, "gender", me.gender, "profile_image", imageUrl(me), "profile_status",
					me.status, "interests", me.interests, "looking_for", me.lookingFor))));
		case "PUT /editProfile":
			return editProfile(me, in);
		case "POST /chat":
			if (users.containsKey(in.get("receiverId")) && users.get(in.get("receiverId")).blocked.contains(me.id)) {
				return Json.of(Json.obj("status", false, "msg", Json.obj("message", "This user has blocked you.")));
			}
			Chat chat = store(me, in.get("receiverId"), in.get("message"));
			return Json.of(success(Json.obj("_id", chat.id, "message", chat.text)));
		case "GET /messages":
			return messages(me);
		case "GET /discussions":
			return discussions(me, users.get(in.get("user_id")));
		case "GET /searchProfileStatus":
			return search(me, in, false);
		case "GET /searchServices":
			return search(me, in, true);
		case "POST /premium":
			me.userType = "1";
			return ok();
		default:
			return error("404", "No such call: " + method + " " + path);
		}
	}

	private String signup(Map<String, String> in) {
		String email = in.getOrDefault("email", "");
		if (!EMAIL.matcher(email).matches()) {
			return errorCode("16", "Invalid email.");
		}
		if (byEmail(email) != null) {
			return errorCode("15", "Email already registered.");
		}
		for (User user : users.values()) {
			if (user.username.equalsIgnoreCase(in.getOrDefault("username", ""))) {
				return errorCode("17", "Username taken.");
			}
		}
		User user = new User();
		user.id = Integer.toString(nextId++);
		user.name = in.getOrDefault("name", "");
		user.username = in.getOrDefault("username", "");
		user.email = email;
		user.password = in.getOrDefault("password", "");
		user.token = UUID.randomUUID().toString();
		users.put(user.id, user);
		return Json.of(success(Json.obj("user_id", user.id, "user_token", user.token)));
	}

	private String login(Map<String, String> in) {
		User user = byEmail(in.get("email"));
		if (user == null || !user.password.equals(in.get("password"))) {
			return error("401", "Invalid email or password.");
		}
		user.token = UUID.randomUUID().toString();
		user.deviceToken = in.getOrDefault("device_token", "");
		return Json.of(success(Json.obj("user_token", user.token, "user_details", Json.obj("_id",
				user.id, "active", true, "email", user.email, "username", user.username, "name",
				user.name, "user_type", user.userType, "interests", user.interests, "dob", user.dob,
				"age", age(user.dob), "gender", user.gender, "profile_status", user.status,
				"profile_image", imageUrl(user), "looking_for", user.lookingFor, "services",
				user.services))));
	}

	/** Users other than me within the radius in km, nearest first; buddies are user_type "1". */
	private String around(User me, Map<String, String> in, boolean buddies) {
		String kind = buddies ? "buddies" : "people";
		List<Object> blocked = new ArrayList<>(me.blocked);
		if (me.latitude == null) {
			return Json.of(Json.obj("status", false, "msg", Json.obj("message",
					"Please update your location to see nearby " + kind + ".", "blocked_users", blocked)));
		}
		double radius = Double.parseDouble(in.getOrDefault("radius", "3"));
		List<User> near = new ArrayList<>();
		for (User user : users.values()) {
			if (user != me && user.latitude != null && (!buddies || user.userType.equals("1"))
					&& distance(me, user) <= radius) {
				near.add(user);
			}
		}
		if (near.isEmpty()) {
			return Json.of(Json.obj("status", false, "msg", Json.obj("message",
					buddies ? "No buddies found." : "No user found.", "blocked_users", blocked)));
		}
		near.sort(Comparator.comparingDouble(user -> distance(me, user)));
		return Json.of(success(Json.obj("result", rows(me, near), "blocked_users", blocked)));
	}

	/** Among the listed ids, the users whose status (or services) hold the text. */
	private String search(User me, Map<String, String> in, boolean services) {
		String text = in.getOrDefault("search_string", "").toLowerCase(Locale.ROOT);
		List<User> found = new ArrayList<>();
		for (String id : in.getOrDefault("user_ids", "").split(",")) {
			User user = users.get(id);
			if (user != null && (services ? user.services : user.status).toLowerCase(Locale.ROOT).contains(text)) {
				found.add(user);
			}
		}
		return Json.of(success(Json.obj("result", rows(me, found))));
	}

	private List<Object> rows(User me, List<User> list) {
		List<Object> rows = new ArrayList<>();
		for (User user : list) {
			rows.add(Json.obj("_id", user.id, "email", user.email, "loc", Json.obj("latitude",
					user.latitude.toString(), "longitude", user.longitude.toString()), "username",
					user.username, "age", age(user.dob), "dob", user.dob, "user_type", user.userType,
					"gender", user.gender, "interests", user.interests, "profile_status", user.status,
					"distance", Double.toString(distance(me, user)), "looking_for", user.lookingFor,
					"services", user.services, "profile_image", imageUrl(user), "name", user.name));
		}
		return rows;
	}

	private String editProfile(User me, Map<String, String> in) {
		String email = in.getOrDefault("email", "");
		if (!EMAIL.matcher(email).matches()) {
			return errorCode("16", "Invalid email.");
		}
		User owner = byEmail(email);
		if (owner != null && owner != me) {
			return errorCode("15", "Email already registered.");
		}
		String dob = in.getOrDefault("dob", "");
		try {
			if (LocalDate.parse(dob, DOB).isAfter(LocalDate.now())) {
				return errorCode("27", "Date of birth is in the future.");
			}
		} catch (DateTimeParseException e) {
			return errorCode("26", "Invalid date of birth.");
		}
		String current = in.getOrDefault("current_password", "");
		String fresh = in.getOrDefault("new_password", "");
		if (!current.isEmpty() || !fresh.isEmpty()) {
			if (fresh.isEmpty()) {
				return errorCode("35", "New password is empty.");
			}
			if (current.isEmpty()) {
				return errorCode("36", "Current password is empty.");
			}
			if (!current.equals(me.password)) {
				return errorCode("37", "Current password is incorrect.");
			}
			me.password = fresh;
		}
		me.name = in.getOrDefault("name", me.name);
		me.dob = dob;
		me.email = email;
		me.gender = in.getOrDefault("gender", "");
		me.interests = in.getOrDefault("interests", "");
		me.lookingFor = in.getOrDefault("looking_for", "");
		me.status = in.getOrDefault("profile_status", "");
		me.services = in.getOrDefault("services", "");
		if (in.containsKey("profile_image")) {
			me.image = Base64.getMimeDecoder().decode(in.get("profile_image"));
		}
		Map<String, Object> done = me.image == null ? Json.obj("_id", me.id)
				: Json.obj("_id", me.id, "profile_image", imageUrl(me));
		return Json.of(success(done));
	}

	/** One row a conversation: its newest message and how many of it are unread by me. */
	private String messages(User me) {
		Map<String, Chat> last = new LinkedHashMap<>();
		Map<String, Integer> unread = new HashMap<>();
		for (Chat chat : chats) {
			if (chat.from.equals(me.id) || chat.to.equals(me.id)) {
				String other = chat.from.equals(me.id) ? chat.to : chat.from;
				last.remove(other);
				last.put(other, chat);
				if (chat.to.equals(me.id) && !chat.read) {
					unread.merge(other, 1, Integer::sum);
				}
			}
		}
		List<Object> rows = new ArrayList<>();
		List<String> others = new ArrayList<>(last.keySet());
		for (int i = others.size() - 1; i >= 0; i--) {
			Chat chat = last.get(others.get(i));
			User from = users.get(chat.from), to = users.get(chat.to);
			rows.add(Json.obj("messages", Json.obj("_id", chat.id, "sender_id", from.id, "sender_name",
					from.name, "receiver_id", to.id, "receiver_name", to.name, "sender_image",
					imageUrl(from), "receiver_image", imageUrl(to), "message", chat.text, "time",
					Long.toString(chat.time), "read_status", chat.read ? "1" : "0"), "count",
					Integer.toString(unread.getOrDefault(others.get(i), 0))));
		}
		return Json.of(success(Json.obj("messages", rows)));
	}

	/** The history with the other user, oldest first; reading it marks theirs to me as read. */
	private String discussions(User me, User other) {
		if (other == null) {
			return error("404", "No such user.");
		}
		List<Object> list = new ArrayList<>();
		for (Chat chat : chats) {
			if ((chat.from.equals(me.id) && chat.to.equals(other.id))
					|| (chat.from.equals(other.id) && chat.to.equals(me.id))) {
				if (chat.to.equals(me.id)) {
					chat.read = true;
				}
				User from = users.get(chat.from);
				list.add(Json.obj("_id", chat.id, "sender_id", from.id, "sender_name", from.name,
						"sender_image", imageUrl(from), "receiver_id", chat.to, "chat_id", chat.id,
						"message", chat.text, "time", Long.toString(chat.time)));
			}
		}
		// receiverType comes first: Get_Data stops reading after the discussions array.
		return Json.of(success(Json.obj("receiverType", other.userType, "discussions", list)));
	}

	/** Stores a message and hands it to the receiver's open chat connections. */
	private Chat store(User from, String to, String text) {
		if (!users.containsKey(to)) {
			throw new IllegalArgumentException("no receiver " + to);
		}
		Chat chat = new Chat();
		chat.id = Integer.toString(chats.size() + 1);
		chat.from = from.id;
		chat.to = to;
		chat.text = text;
		chat.time = System.currentTimeMillis();
		chats.add(chat);
		int unread = 0;
		for (Chat each : chats) {
			if (each.to.equals(to) && !each.read) {
				unread++;
			}
		}
		Map<String, Object> payload = Json.obj("msg", Json.obj("success", Json.obj("unreadCount",
				Integer.toString(unread), "message", Json.obj("message", text, "sender_id", from.id,
						"sender_image", imageUrl(from), "sender_name", from.name, "time",
						Long.toString(chat.time)))));
		for (SocketIOClient client : online.getOrDefault(to, Set.of())) {
			client.sendEvent(NEW_MESSAGE, payload);
		}
		return chat;
	}

	// ---- socket.io ----

	private synchronized void bind(SocketIOClient client, String userId) {
		unbind(client);
		online.computeIfAbsent(userId, id -> new LinkedHashSet<>()).add(client);
	}

	private synchronized void unbind(SocketIOClient client) {
		for (Set<SocketIOClient> clients : online.values()) {
			clients.remove(client);
		}
	}

	/** Whether a chat connection is bound to the user, for tests to wait on. */
	public synchronized boolean isOnline(String userId) {
		return !online.getOrDefault(userId, Set.of()).isEmpty();
	}

	@SuppressWarnings("rawtypes")
	private synchronized void onSendMessage(SocketIOClient client, Map data, AckRequest ack) {
		User from = null;
		for (User user : users.values()) {
			if (!user.token.isEmpty() && user.token.equals(data.get("api_key"))) {
				from = user;
			}
		}
		String reply = from == null ? error("401", "Invalid API Key.")
				: Json.of(success(Json.obj("_id", store(from, String.valueOf(data.get("receiverId")),
						String.valueOf(data.get("message"))).id)));
		if (ack.isAckRequested()) {
			ack.sendAckData(reply);
		}
	}

	// ---- helpers ----

	private User byEmail(String email) {
		for (User user : users.values()) {
			if (user.email.equalsIgnoreCase(email == null ? "" : email)) {
				return user;
			}
		}
		return null;
	}

	private String imageUrl(User user) {
		return user.image == null ? "" : baseUrl + "/images/" + user.id + ".png";
	}

	/** Whole years since a dd/MM/yyyy date of birth, or "" without one. */
	private static String age(String dob) {
		try {
			return Integer.toString(Period.between(LocalDate.parse(dob, DOB), LocalDate.now()).getYears());
		} catch (DateTimeParseException e) {
			return "";
		}
	}

	/** Great-circle distance in km. */
	static double distance(User a, User b) {
		double p1 = Math.toRadians(a.latitude), p2 = Math.toRadians(b.latitude);
		double dp = p2 - p1, dl = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	private static Map<String, Object> success(Map<String, Object> body) {
		return Json.obj("status", true, "msg", Json.obj("success", body));
	}

	private static String ok() {
		return Json.of(Json.obj("status", true));
	}

	private static String error(String code, String message) {
		return Json.of(Json.obj("error", Json.obj("code", code, "message", message)));
	}

	private static String errorCode(String code, String message) {
		return Json.of(Json.obj("error", Json.obj("errorCode", code, "message", message)));
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			in.transferTo(body);
		}
		Map<String, String> params = new HashMap<>();
		for (String part : ((query == null ? "" : query) + "&" + body.toString(StandardCharsets.UTF_8)).split("&")) {
			if (!part.isEmpty()) {
				int eq = part.indexOf('=');
				String key = eq < 0 ? part : part.substring(0, eq);
				String value = eq < 0 ? "" : part.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
						URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
