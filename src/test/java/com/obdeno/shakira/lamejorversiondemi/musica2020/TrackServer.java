/*
 * Serves test tracks over HTTP on a loopback port picked by the system, and counts each request in
 * requests. A name starting with slow/ reads the file without that prefix, sends 1024 bytes,
 * counts down started and then waits up to ten seconds for release before sending the rest. Any
 * other name without a file under stubs/tracks gets a 404 with no body. close releases any held
 * response first, then stops with no delay.
 */
package com.obdeno.shakira.lamejorversiondemi.musica2020;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track server for tests, on 127.0.0.1 at a free port: the stand-in's files from stubs/tracks,
 * an HTML page at page.html, and under slow/ a file that stops after its first KiB until release().
 */
final class TrackServer implements AutoCloseable {
	final AtomicInteger requests = new AtomicInteger();
	final CountDownLatch started = new CountDownLatch(1);
	private final CountDownLatch released = new CountDownLatch(1);
	private final HttpServer server;

	TrackServer() throws IOException {
		// Port 0 lets the system pick a free port; url reads the actual one back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a held slow response wait without blocking other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::answer);
		server.start();
	}

	String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	void release() {
		released.countDown();
	}

	private void answer(HttpExchange exchange) throws IOException {
		requests.incrementAndGet();
		String name = exchange.getRequestURI().getPath().substring(1);
		boolean slow = name.startsWith("slow/");
		File file = new File("stubs/tracks", slow ? name.substring(5) : name);
		// Only the exact name page.html is answered from memory; slow/page.html is looked up as a
		// file.
		byte[] body = name.equals("page.html") ? "<html></html>".getBytes() : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		if (body == null) {
			// A length of -1 means the response has no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
		// The full length is declared up front, so the client sees a fixed-size response even when
		// it arrives in two writes.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			// For slow names the first write is 1024 bytes and the second sends body.length -
			// 1024; otherwise everything goes at once and the second write sends zero bytes.
			int first = slow ? 1024 : body.length;
			out.write(body, 0, first);
			out.flush();
			if (slow) {
				started.countDown();
				// The wait ends after ten seconds even without release, and the rest is sent
				// either way.
				released.await(10, TimeUnit.SECONDS);
			}
			out.write(body, first, body.length - first);
		} catch (InterruptedException e) {
			// Interruption is wrapped as IOException, since the handler may only throw that.
			throw new IOException(e);
		}
	}

	@Override
	public void close() {
		release();
		server.stop(0);
	}
}
