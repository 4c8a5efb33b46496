package com.lidroid.xutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

/**
 * Stand-in for xUtils 2's HttpUtils (the library is not served): real HTTP over HttpURLConnection
 * on a small thread pool. onStart runs on the caller's thread; onLoading, onSuccess and onFailure
 * are posted to the main looper, and none of them once the returned handler is cancelled. A
 * non-2xx status or an I/O error is a failure.
 */
public class HttpUtils {
	private static final int TIMEOUT = 15000;
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "HttpUtils");
		t.setDaemon(true);
		return t;
	});

	private interface Work<T> {
		T run(HttpHandler handler, Handler main) throws Exception;
	}

	/** Sends the request with its headers and body entity; the reply is read as UTF-8 text. */
	public HttpHandler send(final HttpMethod method, final String url, final RequestParams params,
			RequestCallBack<String> callBack) {
		return start(callBack, (handler, main) -> {
			HttpURLConnection c = open(url);
			c.setRequestMethod(method.name());
			if (params != null) {
				for (String[] h : params.getHeaders()) {
					c.setRequestProperty(h[0], h[1]);
				}
				HttpEntity entity = params.getBodyEntity();
				if (entity != null) {
					if (entity.getContentType() != null) {
						c.setRequestProperty("Content-Type", entity.getContentType().getValue());
					}
					c.setDoOutput(true);
					try (OutputStream out = c.getOutputStream()) {
						entity.writeTo(out);
					}
				}
			}
			try (InputStream in = reply(c)) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) != -1;) {
					buf.write(b, 0, n);
				}
				return buf.toString("UTF-8");
			} finally {
				c.disconnect();
			}
		});
	}

	/** Downloads url into target (making its folders), reporting progress; a failed or cancelled file is removed. */
	public HttpHandler download(final String url, final String target, final RequestCallBack<File> callBack) {
		return start(callBack, (handler, main) -> {
			File file = new File(target);
			HttpURLConnection c = open(url);
			try (InputStream in = reply(c)) {
				File dir = file.getParentFile();
				if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
					throw new IOException("cannot create " + dir);
				}
				final long total = c.getContentLengthLong();
				long done = 0, shown = 0;
				try (OutputStream out = new FileOutputStream(file)) {
					byte[] b = new byte[8192];
					for (int n; !handler.isCancelled() && (n = in.read(b)) != -1;) {
						out.write(b, 0, n);
						done += n;
						if (SystemClock.uptimeMillis() - shown >= 100) {
							shown = SystemClock.uptimeMillis();
							final long current = done;
							main.post(() -> {
								if (!handler.isCancelled()) {
									callBack.onLoading(total, current, false);
								}
							});
						}
					}
				}
				if (handler.isCancelled()) {
					file.delete();
					return null;
				}
				final long current = done;
				main.post(() -> {
					if (!handler.isCancelled()) {
						callBack.onLoading(total < 0 ? current : total, current, false);
					}
				});
				return file;
			} catch (Exception e) {
				file.delete();
				throw e;
			} finally {
				c.disconnect();
			}
		});
	}

	private static <T> HttpHandler start(final RequestCallBack<T> callBack, final Work<T> work) {
		final HttpHandler handler = new HttpHandler();
		final Handler main = new Handler(Looper.getMainLooper());
		callBack.onStart();
		POOL.execute(() -> {
			try {
				final T result = work.run(handler, main);
				main.post(() -> {
					if (!handler.isCancelled()) {
						callBack.onSuccess(new ResponseInfo<T>(result));
					}
				});
			} catch (Exception e) {
				final HttpException error = e instanceof HttpException ? (HttpException) e
						: new HttpException(e.toString(), e);
				main.post(() -> {
					if (!handler.isCancelled()) {
						callBack.onFailure(error, error.getMessage());
					}
				});
			}
		});
		return handler;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		return c;
	}

	/** The reply body of a 2xx answer; any other status is a failure. */
	private static InputStream reply(HttpURLConnection c) throws IOException, HttpException {
		int code = c.getResponseCode();
		if (code < 200 || code > 299) {
			String message = "HTTP " + code + " " + c.getResponseMessage();
			c.disconnect();
			throw new HttpException(message, null);
		}
		return c.getInputStream();
	}
}
