package com.dalralor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The tests' stand-in server on the settings' port, the engine's printed lines, and waiting. */
public final class StandIn {
	public static final int PORT = 18765;

	private final HttpServer server;
	private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
	private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
	/** "METHOD /path?query" of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** The body of every request, by "METHOD /path?query". */
	public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

	private StandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			String key = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			try (InputStream in = exchange.getRequestBody()) {
				bodies.put(key, in.readAllBytes());
			}
			requests.add(key);
			String path = exchange.getRequestURI().getPath();
			byte[] body = answers.get(path);
			int status = body == null ? 404 : statuses.getOrDefault(path, 200);
			exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	public static StandIn start() throws IOException {
		return new StandIn();
	}

	public StandIn answer(String path, String body) {
		return answer(path, body.getBytes(StandardCharsets.UTF_8));
	}

	public StandIn answer(String path, byte[] body) {
		answers.put(path, body);
		return this;
	}

	public StandIn status(String path, int status) {
		statuses.put(path, status);
		return this;
	}

	/** The first request whose "METHOD /path?query" starts with prefix, or null. */
	public String request(String prefix) {
		for (String r : requests) {
			if (r.startsWith(prefix)) {
				return r;
			}
		}
		return null;
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs the main looper, and waits for real threads, until the condition holds (10 s at most). */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** What the engine stand-in (stubs/native) prints to System.out, captured from now on. */
	public static final class Engine {
		private static final ByteArrayOutputStream lines = new ByteArrayOutputStream();
		private static PrintStream original;

		public static synchronized void capture() {
			if (original == null) {
				original = System.out;
				System.setOut(new PrintStream(new OutputStream() {
					@Override
					public void write(int b) {
						synchronized (lines) {
							lines.write(b);
						}
						original.write(b);
					}
				}, true, StandardCharsets.UTF_8));
			}
			synchronized (lines) {
				lines.reset();
			}
		}

		public static boolean told(String line) {
			synchronized (lines) {
				return new String(lines.toByteArray(), StandardCharsets.UTF_8).contains(line);
			}
		}
	}

	/** Turns System.exit into an Exit thrown at the caller, so that the test JVM lives, until release. */
	public static final class Exit extends SecurityException {
		public final int status;

		Exit(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}

		public static void release() {
			System.setSecurityManager(null);
		}

		public static void trap() {
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkExit(int status) {
					throw new Exit(status);
				}

				@Override
				public void checkPermission(Permission perm) {
				}

				@Override
				public void checkPermission(Permission perm, Object context) {
				}
			});
		}
	}
}
