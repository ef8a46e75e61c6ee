/*
 * Starts a JDK HttpServer on a free loopback port and writes its address into
 * config_http_domain_online, so online HTTP traffic from the code under test lands here. Each
 * request is logged as method, URI and body in one string. next(prefix) later removes the first
 * matching entry, so tests can check requests regardless of arrival order.
 */
package com.alibaba.mobileim.channel;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/** A local HTTP server on 127.0.0.1 that the channel's domain setting points at; answers by path. */
class LocalServer {
	final ConcurrentLinkedQueue<String> requests = new ConcurrentLinkedQueue<>();
	private final HttpServer server;

	LocalServer(Context app, Map<String, String> answers) throws IOException {
		// Port 0 lets the OS pick a free port; it is read back through getAddress before the
		// preference is written.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Answers are keyed by path without the leading slash and query, so /degrade?appId=8
			// looks up degrade; unknown paths get "ok".
			String path = exchange.getRequestURI().getPath().substring(1);
			byte[] body = exchange.getRequestBody().readAllBytes();
			// The body is read fully before logging, so a POST payload is part of the line that
			// next matches.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body));
			byte[] answer = answers.getOrDefault(path, "ok").getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("config_http_domain_online", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
	}

	/** Waits for a request whose line starts with the prefix and takes it. */
	String next(String prefix) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (String r : requests) {
				// remove returns false if another caller already took the entry, so each request
				// is handed out once.
				if (r.startsWith(prefix) && requests.remove(r)) {
					return r;
				}
			}
			// Up to 100 rounds of 50 ms, about 5 seconds, before giving up with null.
			Thread.sleep(50);
		}
		return null;
	}

	void stop() {
		server.stop(0);
	}
}
