/*
 * Runs a live server through ServerTestSupport for each test and checks, from an HTTP or websocket
 * client, what each route answers. Routes are SimplePathTree entries whose factory lambdas return
 * processors. Some tests also drive FileResponseProcessor or ResourceResponseProcessor directly
 * with a MemoryResponder, to check that names reaching outside their folder or package are
 * refused. The last test skips the wrapper and runs a plain Grizzly HttpServer with
 * Default404Handler.
 */
package org.rallavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.di.Instantiator;
import org.rallavan.server.grizzly.Default404Handler;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.JsonStreamParser;
import org.rallavan.server.tda.StringAssembler;
import org.rallavan.server.tda.readers.HttpReader;
import org.rallavan.server.tda.writers.MemoryResponder;
import org.rallavan.servlet.basic.FileResponseProcessor;
import org.rallavan.servlet.basic.InputStreamResponder;
import org.rallavan.servlet.basic.ResourceResponseProcessor;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.Responder;
import org.rallavan.ziwsh.intf.WSProcessor;

import com.ning.http.client.FluentCaseInsensitiveStringsMap;

/**
 * What a caller reaches through a running GrizzlyTDAServer.
 */
public class GrizzlyTDAServerTest extends ServerTestSupport {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void eachRequestGetsANewProcessorToldEverything() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/echo/{id}", c -> new EchoProcessor());
		start(tree);
		// The request carries two cookies, but only "wanted" is in EchoProcessor's cookiesWanted,
		// so "other" must not appear in the body.
		HttpResponse<String> resp = client.send(request("/echo/42?q=1").header("x-test", "yes").header("Cookie", "wanted=w; other=o").build(), BodyHandlers.ofString());
		String base = "http://localhost:" + server.getPort();
		// 201 is the status that EchoProcessor.process sets, so it shows the processor's own
		// status reached the client.
		assertEquals(201, resp.statusCode());
		assertTrue(resp.headers().firstValue("Content-Type").get().startsWith("text/plain"));
		assertEquals("yes", resp.headers().firstValue("X-Echo").get());
		// Only the alpha cookie had its path set through the CookieSetter, and "/echo" is the
		// value it was given.
		assertTrue(resp.headers().firstValue("Set-Cookie").get().contains("Path=/echo"));
		String told = resp.body();
		for (String line : new String[] { "host=localhost:" + server.getPort(), "method=GET", "url=" + base + "/echo/42?q=1", "base=" + base,
				"header x-test=yes", "PATH id=42", "QUERYPOST q=1", "cookie wanted=w" })
			assertTrue(line + " in " + told, told.contains(line + "\n"));
		assertFalse(told.contains("other"));
		// A path that matches no route is expected to answer 404.
		assertEquals(404, get("/nowhere").statusCode());
	}

	@Test
	public void responderControls() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		CompletableFuture<Responder> timedOut = new CompletableFuture<>();
		// This processor sets a 200 ms timeout and never calls done, so the client is expected to
		// receive 500 once the time runs out.
		tree.add("/slow", c -> r -> {
			r.setTimeout(200, TimeUnit.MILLISECONDS);
			timedOut.complete(r);
		});
		tree.add("/move", c -> r -> r.redirectTo("/elsewhere"));
		tree.add("/forget", c -> r -> {
			r.clearCookie("old");
			r.done();
		});
		start(tree);
		assertEquals(500, get("/slow").statusCode());
		// done is then called on the responder that timed out; if that call throws, the test
		// fails.
		timedOut.get().done();
		HttpResponse<String> moved = get("/move");
		assertEquals(302, moved.statusCode());
		assertEquals("/elsewhere", moved.headers().firstValue("Location").get());
		String cleared = get("/forget").headers().firstValue("Set-Cookie").get();
		// Clearing a cookie is expected to send it again with an expiry at the Unix epoch.
		assertTrue(cleared, cleared.startsWith("old=") && cleared.contains("Expires=Thu, 01-Jan-1970"));
	}

	@Test
	public void websocketReceiverIsOpenedToldAndClosed() throws Exception {
		SimplePathTree<WSProcessor> tree = new SimplePathTree<>();
		ShoutReceiver receiver = new ShoutReceiver();
		tree.add("/shout", c -> receiver);
		startWS(tree);
		BlockingQueue<String> heard = queue();
		// "hi" must finish sending before "bye" goes out, so the reply "HI" comes before the close
		// with reason "done", which the listener records as "closed:done".
		connect("/shout", heard).sendText("hi", true).get(5, TimeUnit.SECONDS).sendText("bye", true);
		assertEquals("hello", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("HI", heard.poll(5, TimeUnit.SECONDS));
		assertEquals("closed:done", heard.poll(5, TimeUnit.SECONDS));
		// The factory returns the same receiver for every connection, so its events queue can be
		// read here.
		assertEquals("open", receiver.events.poll(5, TimeUnit.SECONDS));
		assertEquals("close", receiver.events.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void filesAreServedFromTheBaseFolderOnly() throws Exception {
		File sub = folder.newFolder("sub");
		Files.writeString(new File(sub, "b.txt").toPath(), "bee");
		Map<String, Object> config = new HashMap<>();
		config.put("class", FileResponseProcessor.class.getName());
		// The base folder is the parent of sub, so both routes must reach the file through sub.
		config.put("under", sub.getParentFile());
		config.put("type", "text/x-test");
		Instantiator files = new Instantiator("files", config);
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/files/*", new DehydratedHandler<>(files, new HashMap<>()));
		// Both routes use one Instantiator. The catch-all is handed "/sub/b.txt", and the template
		// is handed dir=sub and name=b.txt, so each must resolve to the same file.
		tree.add("/docs/{dir}/{name}", new DehydratedHandler<>(files, new HashMap<>()));
		start(tree);
		for (String path : new String[] { "/files/sub/b.txt", "/docs/sub/b.txt" }) {
			HttpResponse<String> resp = get(path);
			assertEquals("bee", resp.body());
			assertTrue(resp.headers().firstValue("Content-Type").get().startsWith("text/x-test"));
		}
		// Built directly with sub as its base, so dir ".." would point at the temporary root. Only
		// FileNotFoundException counts as a pass, and any other exception fails the test.
		FileResponseProcessor escaping = new FileResponseProcessor(sub, "text/plain");
		escaping.stringValue("dir", "..", ParameterSource.PATH);
		escaping.stringValue("name", "b.txt", ParameterSource.PATH);
		try {
			escaping.process(new MemoryResponder());
			throw new AssertionError("served a file outside its folder");
		} catch (java.io.FileNotFoundException expected) {
		}
	}

	@Test
	public void resourcesBesideTheProcessorAreServed() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/res/{name}", c -> new ResourceResponseProcessor());
		start(tree);
		// greeting.txt is found from the bare name after /res/.
		assertEquals("greetings from the classpath\n", get("/res/greeting.txt").body());
		// An absolute name and a relative "../" name are both expected to be refused with "There
		// is no resource " followed by the name.
		for (String name : new String[] { "/org/rallavan/servlet/basic/greeting.txt", "../basic/greeting.txt" }) {
			ResourceResponseProcessor outside = new ResourceResponseProcessor();
			outside.stringValue("name", name, ParameterSource.PATH);
			try {
				outside.process(new MemoryResponder());
				throw new AssertionError("served " + name);
			} catch (RuntimeException expected) {
				assertEquals("There is no resource " + name, expected.getMessage());
			}
		}
	}

	@Test
	public void binaryStreamsAreSent() throws Exception {
		byte[] bytes = new byte[25000];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/bin", c -> r -> new InputStreamResponder().sendBinary(r, new ByteArrayInputStream(bytes), "application/octet-stream", bytes.length));
		start(tree);
		assertArrayEquals(bytes, client.send(request("/bin").build(), BodyHandlers.ofByteArray()).body());
	}

	@Test
	public void httpReaderGetsAndPostsToAPresenter() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/res/{name}", c -> new ResourceResponseProcessor());
		tree.add("/shout", c -> new BodyShouter(false));
		start(tree);
		String base = "http://localhost:" + server.getPort();
		CompletableFuture<String> got = new CompletableFuture<>();
		// StringAssembler hands over the whole body as one String.
		HttpReader.send(base + "/res/greeting.txt", new StringAssembler(got::complete));
		assertEquals("greetings from the classpath\n", got.get(10, TimeUnit.SECONDS));
		CompletableFuture<JSONObject> posted = new CompletableFuture<>();
		FluentCaseInsensitiveStringsMap headers = new FluentCaseInsensitiveStringsMap();
		headers.add("Content-Type", "application/json");
		// BodyShouter(false) answers with the body in upper case, so {"a":"b"} comes back as
		// {"A":"B"} and parses to a key "A" with value "B".
		HttpReader.send(base + "/shout", headers, "{\"a\":\"b\"}", new StringAssembler(new JsonStreamParser(posted::complete)));
		assertEquals("B", posted.get(10, TimeUnit.SECONDS).getString("A"));
		int unused;
		// Binding port 0 and closing the socket straight away yields a port that nothing is
		// listening on.
		try (ServerSocket socket = new ServerSocket(0)) {
			unused = socket.getLocalPort();
		}
		CompletableFuture<String> refused = new CompletableFuture<>();
		HttpReader.send("http://localhost:" + unused + "/", new StringAssembler(refused::complete));
		// A refused connection is expected to reach the assembler as null.
		assertNull(refused.get(10, TimeUnit.SECONDS));
		BlockingQueue<String> ends = queue();
		// A null chunk marks the end of the body. /nothing is unrouted, and the end must still be
		// signalled.
		HttpReader.send(base + "/nothing", bytes -> {
			if (bytes == null)
				ends.add("end");
		});
		assertEquals("end", ends.poll(10, TimeUnit.SECONDS));
		// No second end may arrive within a further second, so the end is signalled once.
		assertNull(ends.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void default404HandlerAnswersItsPage() throws Exception {
		HttpServer plain = new HttpServer();
		// Port 0 lets the system choose, and getPort gives the real port once the server has
		// started.
		NetworkListener listener = new NetworkListener("plain", "localhost", 0);
		plain.addListener(listener);
		plain.getServerConfiguration().addHttpHandler(new Default404Handler(), "/");
		plain.start();
		try {
			HttpResponse<String> resp = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://localhost:" + listener.getPort() + "/gone")).build(),
					BodyHandlers.ofString());
			assertEquals(404, resp.statusCode());
			assertTrue(resp.body().contains("That page was not found"));
		} finally {
			// This server is not the shared one that @After stops, so it is shut down here.
			plain.shutdownNow();
		}
	}
}
