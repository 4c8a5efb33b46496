package com.lorritec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorritec.app.App;
import com.lorritec.common.Url;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.StubServer;

/** Shared test steps: the stub server behind Url.URL_HEAD, waiting for replies, raw calls. */
public final class TestSupport {

	public static StubServer server;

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
