package com.lorritec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorritec.app.App;
import com.lorritec.common.Url;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer;

/** Shared test steps: the stub server behind Url.URL_HEAD, waiting for replies, raw calls. */
public final class TestSupport {

	public static StubServer server;
	private static HttpServer answering;
	private static volatile String answer;
	public static final AtomicInteger answered = new AtomicInteger();
	/** A reply with a non-zero code. */
	public static final String REFUSED = "{\"code\":\"2\",\"message\":\"BS_E_INVALID_PARAM\"}";

	public static StubServer startServer() {
		server = StubServer.start();
		Url.URL_HEAD = server.url();
		App.USERID = "";
		return server;
	}

	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
		if (answering != null) {
			answering.stop(0);
			answering = null;
		}
	}

	/**
	 * The address of a server that answers every request with this text (e.g. a non-zero code);
	 * a second call changes the text. {@link #answered} counts the requests it has had.
	 */
	public static String answering(String reply) {
		answer = reply;
		try {
			if (answering == null) {
				answered.set(0);
				answering = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
				answering.createContext("/", ex -> {
					byte[] bytes = answer.getBytes("UTF-8");
					ex.sendResponseHeaders(200, bytes.length);
					ex.getResponseBody().write(bytes);
					ex.close();
					answered.incrementAndGet();
				});
				answering.start();
			}
			return "http://127.0.0.1:" + answering.getAddress().getPort();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; replies arrive from background threads. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A raw request to the stub server, as the app sends it, to check the server's state. */
	public static JSONObject call(String command, JSONObject body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("tunnel-command", command);
			try (OutputStream out = c.getOutputStream()) {
				out.write((body.toString() + '\0').getBytes("UTF-8"));
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(bytes);
			}
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A page of a list as the server gives it: the first, or the one after lastId. */
	public static JSONArray serverPage(String command, String lastId) {
		try {
			JSONObject body = new JSONObject().put("appUUID", App.AppUUId)
					.put("updateType", lastId == null ? "1" : "2").put("lastContentId", lastId);
			return call(command, body).getJSONArray("contents");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A post's praise count in the first page of a list on the server; -1 when it isn't there. */
	public static int serverPraise(String command, String contentId) {
		JSONArray page = serverPage(command, null);
		for (int i = 0; i < page.length(); i++) {
			if (page.optJSONObject(i).optString("contentId").equals(contentId)) {
				return page.optJSONObject(i).optInt("praiseCount");
			}
		}
		return -1;
	}

	/** Registers the user if needed, logs in through the server and sets App.USERID. */
	public static String login(String user, String password) {
		try {
			call("0xFF001004", new JSONObject().put("userName", user).put("password", password));
			JSONObject reply = call("0xFF001005", new JSONObject().put("userName", user)
					.put("password", password).put("appUUID", App.AppUUId).put("version", ""));
			App.USERID = reply.getString("userId");
			return App.USERID;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
