/*
 * Base for the server tests: each test object gets a GrizzlyTDAServer on port 0 and an HTTP/1.1
 * HttpClient. Subclasses add routes with start or startWS, and both call server.start after adding
 * the trees, so routes cannot be added later. The @After method stops the server and, if startWS
 * ran, unregisters its handler from Grizzly's process-wide WebSocketEngine. The nested processors
 * and receivers record what the server told them, so tests can assert on it.
 */
package org.rallavan;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.junit.After;
import org.rallavan.server.grizzly.GrizzlyTDAServer;
import org.rallavan.server.grizzly.GrizzlyTDAWebSocketHandler;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.ProvideHostInfo;
import org.rallavan.server.tda.RequestMethod;
import org.rallavan.server.tda.WSReceiver;
import org.rallavan.servlet.tda.BodyChunkHandler;
import org.rallavan.servlet.tda.BodyFlowControl;
import org.rallavan.servlet.tda.CookieAware;
import org.rallavan.servlet.tda.NeedBaseURI;
import org.rallavan.servlet.tda.NeedFullURLWithQuery;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.ProvideHeaders;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.RequestQueryAndPostParameters;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.WSProcessor;
import org.rallavan.ziwsh.intf.WSResponder;

/**
 * Starts a GrizzlyTDAServer on port 0 as a caller does, and talks to it over loopback.
 */
public abstract class ServerTestSupport {
	/**
	 * One client sends both the HTTP requests and the websocket connections.
	 */
	protected final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	/**
	 * JUnit makes a new test object for each test, so each test gets its own server. getPort is
	 * only meaningful after start.
	 */
	protected GrizzlyTDAServer server = new GrizzlyTDAServer(0);
	private GrizzlyTDAWebSocketHandler wsHandler;

	protected void start(SimplePathTree<RequestProcessor> http) throws Exception {
		server.httpMappingTree(http);
		server.start();
	}

	@SafeVarargs
	protected final void startWS(SimplePathTree<WSProcessor>... trees) throws Exception {
		// One handler serves every tree, and each tree is added to it with the same
		// receiver-attaching lambda.
		wsHandler = new GrizzlyTDAWebSocketHandler();
		for (SimplePathTree<WSProcessor> ws : trees)
			server.wsMappingTree(wsHandler, ws, (transport, receiver) -> transport.addReceiver(receiver));
		server.start();
	}

	@After
	public void stop() {
		server.stop();
		// wsHandler is null when only start ran, and then there is nothing to unregister.
		if (wsHandler != null)
			WebSocketEngine.getEngine().unregister(wsHandler);
	}

	protected HttpRequest.Builder request(String path) {
		// The 10-second timeout makes a server that does not answer fail the test.
		return HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path)).timeout(java.time.Duration.ofSeconds(10));
	}

	protected HttpResponse<String> get(String path) throws Exception {
		return client.send(request(path).build(), BodyHandlers.ofString());
	}

	/**
	 * Opens a websocket whose texts, then "closed:" and the close reason, arrive on the queue.
	 */
	protected WebSocket connect(String path, BlockingQueue<String> heard) throws Exception {
		return client.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + server.getPort() + path), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				heard.add(data.toString());
				// The listener receives one message at a time, so each onText must ask for the
				// next or later messages are not delivered.
				ws.request(1);
				return null;
			}

			@Override
			public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
				heard.add("closed:" + reason);
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
	}

	protected static BlockingQueue<String> queue() {
		return new LinkedBlockingQueue<>();
	}

	/**
	 * Writes back, a line each, everything that the server told it about the request.
	 */
	public static class EchoProcessor implements RequestProcessor, ProvideHostInfo, RequestMethod, NeedFullURLWithQuery, NeedBaseURI,
			ProvideHeaders, RequestPathParameters, RequestQueryAndPostParameters, CookieAware {
		/**
		 * Lines build up in the order the server calls the methods, and all of them are written
		 * once in process.
		 */
		private final StringBuilder told = new StringBuilder();

		@Override
		public void provideHost(String local, int port) {
			told.append("host=" + local + ":" + port + "\n");
		}

		@Override
		public void requestMethod(String method) {
			told.append("method=" + method + "\n");
		}

		@Override
		public void fullURLWithQuery(String url) {
			told.append("url=" + url + "\n");
		}

		@Override
		public void baseUri(String uri) {
			told.append("base=" + uri + "\n");
		}

		@Override
		public void header(String name, String value) {
			// Only headers starting with "x-" are kept, so the test's x-test header shows up and
			// the client's standard headers do not.
			if (name.startsWith("x-"))
				told.append("header " + name + "=" + value + "\n");
		}

		@Override
		public void stringValue(String name, String value, ParameterSource source) {
			told.append(source + " " + name + "=" + value + "\n");
		}

		@Override
		public String[] cookiesWanted() {
			return new String[] { "wanted" };
		}

		@Override
		public void cookie(String name, String value) {
			told.append("cookie " + name + "=" + value + "\n");
		}

		@Override
		public void process(Responder r) throws Exception {
			r.setStatus(201);
			r.setContentType("text/plain");
			r.setHeader("X-Echo", "yes");
			r.setCookie("zeta", "1");
			r.setCookie("alpha", "2").setPath("/echo");
			// All recorded lines go out in one write with no continuation.
			r.write(told.toString(), null);
			r.done();
		}
	}

	/**
	 * Answers with the request body in upper case once the body is done. With pauseFirst it pauses
	 * on the first chunk and hands its flow control to the test.
	 */
	public static class BodyShouter implements RequestProcessor, BodyChunkHandler {
		/**
		 * Completed with the flow control of the first chunk, but only when pauseFirst is set.
		 */
		public final CompletableFuture<BodyFlowControl> paused = new CompletableFuture<>();
		private final boolean pauseFirst;
		private final StringBuilder body = new StringBuilder();
		/**
		 * Public counters read by the tests; after a full body, dones is expected to be 1.
		 */
		public int chunks, dones;
		private Responder r;

		public BodyShouter(boolean pauseFirst) {
			this.pauseFirst = pauseFirst;
		}

		@Override
		public void process(Responder r) {
			// Nothing is written here. bodyDone answers later through this saved responder, so
			// process must run before bodyDone.
			this.r = r;
		}

		@Override
		public void chunk(byte[] bs, int from, int len, BodyFlowControl flow) {
			body.append(new String(bs, from, len));
			// Every chunk is counted, but only the first one pauses, and only with pauseFirst.
			if (++chunks == 1 && pauseFirst) {
				flow.pause();
				paused.complete(flow);
			}
		}

		@Override
		public void error(Throwable t) {
		}

		@Override
		public void bodyDone() {
			dones++;
			try {
				r.write(body.toString().toUpperCase(), null);
				r.done();
			} catch (Exception ex) {
				// If the write or done fails, the error goes to the responder instead of being
				// thrown to the caller.
				r.handleError(ex);
			}
		}
	}

	/**
	 * A websocket receiver that answers each text in upper case and closes on "bye".
	 */
	public static class ShoutReceiver implements WSReceiver {
		/**
		 * Read from the test thread; it gets "open" and then "close".
		 */
		public final BlockingQueue<String> events = queue();

		@Override
		public void open(WSResponder responder) {
			events.add("open");
			responder.send("hello");
		}

		@Override
		public void onText(WSResponder responder, String text) {
			// "bye" closes the connection with reason "done" instead of answering.
			if (text.equals("bye"))
				responder.close("done");
			else
				responder.send(text.toUpperCase());
		}

		@Override
		public void close(WSResponder responder) {
			events.add("close");
		}
	}
}
