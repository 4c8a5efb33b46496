/*
 * Stand-in for the app's server, which can't be had: a small HTTP server (JDK HttpServer on
 * 127.0.0.1, a free port) that answers the app's commands. Every request is a POST with header
 * "tunnel-command" and a body of JSON text followed by one NUL character; replies are JSON with
 * "code" ("0" and "BS_E_OK" on success) and "message". GET /files/<name> serves the media files
 * that live beside the seed (stubserver/ on the class path).
 *
 * State is in memory, loaded afresh from stubserver/seed.json by each start(): users (register,
 * login), the twelve content lists (newest first, pages of 10), praise of posts and comments
 * (once per appUUID), comments with floors and replies, each user's collections, published posts
 * (at the top of Em news, kept with their author) and the recommended apps.
 *
 * Seed users (userName / password): tester01 / 123456, reader02 / 654321, xiaoming88 / 888888,
 * happycat9 / 999999.
 *
 * Error codes: "1" BS_E_UNKNOWN_COMMAND, "2" BS_E_INVALID_PARAM (bad body, unknown user, post or
 * comment), "7" BS_E_USERNAME_OR_PASSWORD_ERROR, "8" BS_E_USERNAME_IS_EXISTT, "10"
 * BS_E_ALREADY_PRAISE, "11" BS_E_ALREADY_COLLECT, "12" BS_E_INCORRECT_STRING (blank, '<' or '>'),
 * "13" BS_E_INVALID_DATA_LENGTH (over 200 characters).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private static final int PAGE = 10;
	private static final String EM_NEWS = "0xff001018";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private static class User {
		String id, name, password;
		List<Collect> collects = new ArrayList<Collect>();
	}

	private static class Post {
		String id, content, time, image;
		int type, praiseCount;
		User author;
		Set<String> praisedBy = new HashSet<String>();
		List<Comment> comments = new ArrayList<Comment>();
	}

	private static class Comment {
		String id, content, time;
		int floor, praiseCount;
		Post post;
		User author;
		Set<String> praisedBy = new HashSet<String>();
	}

	private static class Collect {
		String id;
		Post post;
	}

	private final HttpServer server;
	private final String url;
	private int nextId = 100;
	private final Map<String, User> usersById = new HashMap<String, User>();
	private final Map<String, User> usersByName = new HashMap<String, User>();
	private final Map<String, List<Post>> lists = new HashMap<String, List<Post>>();
	private final Map<String, Post> posts = new HashMap<String, Post>();
	private final List<Post> allPosts = new ArrayList<Post>();
	private final Map<String, Comment> comments = new HashMap<String, Comment>();
	private final List<Comment> allComments = new ArrayList<Comment>();
	private final List<JSONObject> apps = new ArrayList<JSONObject>();
	private final Map<String, int[]> imageSizes = new HashMap<String, int[]>();

	private StubServer() throws IOException, JSONException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		seed(new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8)));
		server.createContext("/", this::handle);
		server.start();
	}

	/** A fresh server with fresh state from the seed. */
	public static StubServer start() {
		try {
			return new StubServer();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed", e);
		}
	}

	public String url() {
		return url;
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = StubServer.class.getResourceAsStream("/stubserver/" + name);
		if (in == null) {
			return null;
		}
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private String newId() {
		return String.valueOf(nextId++);
	}

	private void seed(JSONObject seed) throws JSONException {
		JSONArray users = seed.getJSONArray("users");
		List<User> seedUsers = new ArrayList<User>();
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			seedUsers.add(addUser(u.getString("userName"), u.getString("password")));
		}
		JSONArray texts = seed.getJSONArray("texts");
		JSONArray commentTexts = seed.getJSONObject("comments").getJSONArray("texts");
		int many = seed.getJSONObject("comments").getInt("many");
		LocalDateTime base = LocalDateTime.of(2015, 6, 18, 21, 0);
		JSONObject specs = seed.getJSONObject("lists");
		int listIndex = 0;
		for (Iterator<String> keys = specs.keys(); keys.hasNext(); listIndex++) {
			String command = keys.next();
			JSONObject spec = specs.getJSONObject(command);
			JSONArray types = spec.getJSONArray("types");
			List<Post> list = new ArrayList<Post>();
			for (int i = 0; i < spec.getInt("count"); i++) {
				LocalDateTime time = base.minusMinutes(i * 97L + listIndex * 13L);
				Post p = addPost(types.getInt(i % types.length()),
						texts.getString((listIndex * 4 + i) % texts.length()),
						seedUsers.get((listIndex + i) % seedUsers.size()), time.format(TIME));
				if (i == spec.optInt("long", -1)) {
					p.image = "long.png";
				}
				p.praiseCount = (i * 37 + listIndex * 11) % 300;
				list.add(p);
				int n = i < 2 ? many : i % 4;
				for (int k = 0; k < n; k++) {
					Comment c = addComment(p, seedUsers.get((k + i) % seedUsers.size()),
							commentTexts.getString((k + i) % commentTexts.length()),
							time.plusMinutes((k + 1) * 11L).format(TIME));
					c.praiseCount = (k * 7 + i * 3) % 23;
				}
			}
			lists.put(command, list);
		}
		JSONArray seedApps = seed.getJSONArray("apps");
		for (int i = 0; i < seedApps.length(); i++) {
			JSONObject a = new JSONObject(seedApps.getJSONObject(i).toString());
			a.put("appId", nextId++);
			a.put("appIconUrl", url + "/files/pic.png");
			a.put("appDownloadUrl", url + "/files/app.apk");
			apps.add(a);
		}
	}

	private User addUser(String name, String password) {
		User u = new User();
		u.id = newId();
		u.name = name;
		u.password = password;
		usersById.put(u.id, u);
		usersByName.put(name, u);
		return u;
	}

	private Post addPost(int type, String content, User author, String time) {
		Post p = new Post();
		p.id = newId();
		p.type = type;
		p.content = content;
		p.author = author;
		p.time = time;
		p.image = type == 4 ? "pic.gif" : type == 1 ? null : "pic.png";
		posts.put(p.id, p);
		allPosts.add(p);
		return p;
	}

	private Comment addComment(Post p, User author, String content, String time) {
		Comment c = new Comment();
		c.id = newId();
		c.post = p;
		c.author = author;
		c.content = content;
		c.time = time;
		c.floor = p.comments.size() + 1;
		p.comments.add(c);
		comments.put(c.id, c);
		allComments.add(c);
		return c;
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				serveFile(ex, path.substring("/files/".length()));
			} else if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, HttpURLConnection.HTTP_BAD_METHOD, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
			} else {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				int nul = body.indexOf('\0');
				if (nul >= 0) {
					body = body.substring(0, nul);
				}
				String command = ex.getRequestHeaders().getFirst("tunnel-command");
				JSONObject reply = command(command == null ? "" : command.trim().toLowerCase(), body);
				send(ex, HttpURLConnection.HTTP_OK, "application/json; charset=utf-8",
						reply.toString().getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		byte[] bytes = name.matches("[A-Za-z0-9_-]+\\.(gif|png|mp4|apk)") ? resource(name) : null;
		if (bytes == null) {
			send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = ext.equals("gif") ? "image/gif" : ext.equals("png") ? "image/png"
				: ext.equals("mp4") ? "video/mp4" : "application/vnd.android.package-archive";
		send(ex, HttpURLConnection.HTTP_OK, type, bytes);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	// ---- commands ----

	private synchronized JSONObject command(String command, String body) {
		try {
			JSONObject req = new JSONObject(body);
			switch (command) {
			case "0xff001004": return register(req);
			case "0xff001005": return login(req);
			case "0xff001006": return publish(req);
			case "0xff001007": return commentList(req);
			case "0xff001008": return comment(req);
			case "0xff00100b": return collections(req);
			case "0xff00100c": return myComments(req);
			case "0xff00100d": return userPosts(req);
			case "0xff001010": return praisePost(req);
			case "0xff001011": return collect(req);
			case "0xff001020": return praiseComment(req);
			case "0xff001022": return apps(req);
			default:
				List<Post> list = lists.get(command);
				if (list == null) {
					return error("1", "BS_E_UNKNOWN_COMMAND");
				}
				String after = "2".equals(req.optString("updateType")) ? req.optString("lastContentId") : "";
				return contents(page(list, p -> p.id, after), req.optString("appUUID"));
			}
		} catch (JSONException e) {
			return error("2", "BS_E_INVALID_PARAM");
		}
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", "0").put("message", "BS_E_OK");
	}

	private static JSONObject error(String code, String message) {
		try {
			return new JSONObject().put("code", code).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject invalid() {
		return error("2", "BS_E_INVALID_PARAM");
	}

	/** The up to 10 items after the one whose id is {@code after} ("" for the first page). */
	private static <T> List<T> page(List<T> all, Function<T, String> id, String after) {
		int from = 0;
		if (after.length() > 0) {
			from = all.size();
			for (int i = 0; i < all.size(); i++) {
				if (id.apply(all.get(i)).equals(after)) {
					from = i + 1;
				}
			}
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
	}

	/** Null when the text is acceptable for a post or comment, else the error reply. */
	private static JSONObject badText(String text) {
		if (text.trim().isEmpty() || text.contains("<") || text.contains(">")) {
			return error("12", "BS_E_INCORRECT_STRING");
		}
		if (text.length() > 200) {
			return error("13", "BS_E_INVALID_DATA_LENGTH");
		}
		return null;
	}

	private int[] imageSize(String name) {
		int[] size = imageSizes.get(name);
		if (size == null) {
			try {
				byte[] b = resource(name);
				size = name.endsWith(".gif")
						? new int[] { (b[6] & 255) | (b[7] & 255) << 8, (b[8] & 255) | (b[9] & 255) << 8 }
						: new int[] { readInt(b, 16), readInt(b, 20) };
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			imageSizes.put(name, size);
		}
		return size;
	}

	private static int readInt(byte[] b, int at) {
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
	}

	private JSONObject item(Post p, String appUUID) throws JSONException {
		JSONObject o = new JSONObject().put("contentType", p.type).put("contentId", p.id)
				.put("content", p.content).put("praiseCount", p.praiseCount).put("createTime", p.time)
				.put("ifPraise", p.praisedBy.contains(appUUID) ? 1 : 0);
		if (p.image != null) {
			o.put("imageUrl", url + "/files/" + p.image);
		}
		if (p.type == 3) {
			o.put("videoUrl", url + "/files/video.mp4");
		} else if (p.image != null) {
			int[] size = imageSize(p.image);
			o.put("imageWidth", size[0]).put("imageHeight", size[1]);
		}
		return o;
	}

	private JSONObject contents(List<Post> page, String appUUID) throws JSONException {
		JSONArray items = new JSONArray();
		for (Post p : page) {
			items.put(item(p, appUUID));
		}
		return ok().put("contents", items);
	}

	private JSONObject commentItem(Comment c, String appUUID) throws JSONException {
		return new JSONObject().put("commentId", c.id).put("content", c.content)
				.put("contentId", c.post.id).put("createTime", c.time)
				.put("userImageUrl", url + "/files/icon.png").put("userName", c.author.name)
				.put("praiseCount", c.praiseCount).put("ifPraise", c.praisedBy.contains(appUUID) ? 1 : 0)
				.put("floor", c.floor);
	}

	private JSONArray commentItems(List<Comment> page, String appUUID) throws JSONException {
		JSONArray items = new JSONArray();
		for (Comment c : page) {
			items.put(commentItem(c, appUUID));
		}
		return items;
	}

	private JSONObject register(JSONObject req) throws JSONException {
		String name = req.optString("userName");
		String password = req.optString("password");
		if (name.isEmpty() || password.isEmpty()) {
			return invalid();
		}
		if (usersByName.containsKey(name)) {
			return error("8", "BS_E_USERNAME_IS_EXISTT");
		}
		return ok().put("userId", addUser(name, password).id);
	}

	private JSONObject login(JSONObject req) throws JSONException {
		User u = usersByName.get(req.optString("userName"));
		if (u == null || !u.password.equals(req.optString("password"))) {
			return error("7", "BS_E_USERNAME_OR_PASSWORD_ERROR");
		}
		return ok().put("userId", u.id);
	}

	private JSONObject publish(JSONObject req) throws JSONException {
		User u = usersById.get(req.optString("userId"));
		if (u == null) {
			return invalid();
		}
		String content = req.optString("content");
		JSONObject bad = badText(content);
		if (bad != null) {
			return bad;
		}
		Post p = addPost(1, content, u, LocalDateTime.now().format(TIME));
		lists.get(EM_NEWS).add(0, p);
		return ok().put("contentId", p.id);
	}

	private JSONObject commentList(JSONObject req) throws JSONException {
		Post p = posts.get(req.optString("contentId"));
		if (p == null) {
			return invalid();
		}
		String appUUID = req.optString("appUUID");
		String after = req.optString("commentId");
		List<Comment> top = new ArrayList<Comment>();
		if (after.isEmpty()) {
			for (Comment c : p.comments) {
				if (c.praiseCount > 0) {
					top.add(c);
				}
			}
			top.sort(Comparator.comparingInt((Comment c) -> -c.praiseCount).thenComparingInt(c -> c.floor));
			top = top.subList(0, Math.min(3, top.size()));
		}
		return ok().put("topData", commentItems(top, appUUID))
				.put("data", commentItems(page(p.comments, c -> c.id, after), appUUID));
	}

	private JSONObject comment(JSONObject req) throws JSONException {
		User u = usersById.get(req.optString("userId"));
		Post p = posts.get(req.optString("contentId"));
		String replyTo = req.optString("commentId");
		Comment target = comments.get(replyTo);
		if (u == null || p == null || (!replyTo.isEmpty() && (target == null || target.post != p))) {
			return invalid();
		}
		String text = req.optString("comment");
		JSONObject bad = badText(text);
		if (bad != null) {
			return bad;
		}
		Comment c = addComment(p, u, text, LocalDateTime.now().format(TIME));
		return ok().put("commentId", c.id);
	}

	private JSONObject collections(JSONObject req) throws JSONException {
		User u = usersById.get(req.optString("userId"));
		if (u == null) {
			return invalid();
		}
		String appUUID = req.optString("appUUID");
		JSONArray items = new JSONArray();
		for (Collect c : page(u.collects, c -> c.id, req.optString("contentId"))) {
			items.put(item(c.post, appUUID).put("collectId", c.id));
		}
		return ok().put("contents", items);
	}

	private JSONObject myComments(JSONObject req) throws JSONException {
		User u = usersById.get(req.optString("userId"));
		if (u == null) {
			return invalid();
		}
		List<Comment> mine = new ArrayList<Comment>();
		for (Comment c : allComments) {
			if (c.author == u) {
				mine.add(0, c);
			}
		}
		return ok().put("data", commentItems(page(mine, c -> c.id, req.optString("commentId")),
				req.optString("appUUID")));
	}

	private JSONObject userPosts(JSONObject req) throws JSONException {
		String name = req.optString("userName");
		List<Post> theirs = new ArrayList<Post>();
		for (Post p : allPosts) {
			if (p.author.name.equals(name)) {
				theirs.add(0, p);
			}
		}
		theirs.sort(Comparator.comparing((Post p) -> p.time).reversed());
		return contents(page(theirs, p -> p.id, req.optString("lastContentId")), req.optString("appUUID"));
	}

	private JSONObject praisePost(JSONObject req) throws JSONException {
		Post p = posts.get(req.optString("contentId"));
		if (p == null) {
			return invalid();
		}
		if (!p.praisedBy.add(req.optString("appUUID"))) {
			return error("10", "BS_E_ALREADY_PRAISE");
		}
		p.praiseCount++;
		return ok().put("praiseCount", p.praiseCount);
	}

	private JSONObject praiseComment(JSONObject req) throws JSONException {
		Comment c = comments.get(req.optString("commentId"));
		if (c == null) {
			return invalid();
		}
		if (!c.praisedBy.add(req.optString("appUUID"))) {
			return error("10", "BS_E_ALREADY_PRAISE");
		}
		c.praiseCount++;
		return ok().put("praiseCount", c.praiseCount);
	}

	private JSONObject collect(JSONObject req) throws JSONException {
		User u = usersById.get(req.optString("userId"));
		Post p = posts.get(req.optString("contentId"));
		if (u == null || p == null) {
			return invalid();
		}
		for (Collect c : u.collects) {
			if (c.post == p) {
				return error("11", "BS_E_ALREADY_COLLECT");
			}
		}
		Collect c = new Collect();
		c.id = newId();
		c.post = p;
		u.collects.add(0, c);
		return ok().put("collectId", c.id);
	}

	private JSONObject apps(JSONObject req) throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject a : page(apps, a -> a.optString("appId"), req.optString("id"))) {
			items.put(a);
		}
		return ok().put("data", items);
	}
}
