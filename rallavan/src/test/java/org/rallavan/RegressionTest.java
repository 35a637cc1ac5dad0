/*
 * Runs narrow checks, some on a live server from ServerTestSupport and some on single objects.
 * They cover the root's base URI, catch-all capture, nested exact routes, cookie headers and
 * websocket routing over several trees. They also cover body flow control, the GetFrom and
 * ReferenceExtractor helpers, BackwardsCompatibleBlockingWriter's error path, and processor
 * failures answering 500.
 */
package org.rallavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.rallavan.server.di.DirectSingleton;
import org.rallavan.server.di.GetFrom;
import org.rallavan.server.di.ReferenceExtractor;
import org.rallavan.server.path.SimplePathTree;
import org.rallavan.server.tda.writers.BackwardsCompatibleBlockingWriter;
import org.rallavan.server.tda.writers.MemoryResponder;
import org.rallavan.servlet.basic.FileResponseProcessor;
import org.rallavan.servlet.basic.ResourceResponseProcessor;
import org.rallavan.servlet.tda.BodyFlowControl;
import org.rallavan.servlet.tda.RequestProcessor;
import org.rallavan.servlet.tda.ResponseReadyContinuation;
import org.rallavan.ziwsh.intf.WSProcessor;

/**
 * Cases that once went wrong, one test each.
 */
public class RegressionTest extends ServerTestSupport {

	@Test
	public void baseUriOfTheRootKeepsItsSlashes() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/", c -> new EchoProcessor());
		start(tree);
		// Even for the "/" route the base URI has no trailing slash: the line ends right after the
		// port.
		assertTrue(get("/").body().contains("base=http://localhost:" + server.getPort() + "\n"));
	}

	@Test
	public void catchAllIsRecordedOnceWithTheWholeRemainingPath() {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/files/*", c -> null);
		List<String> told = new ArrayList<>();
		tree.populate((name, value, source) -> told.add(name + "=" + value), "/files/x/y/z");
		// "/files/x/y/z" yields one entry named "*" that holds the rest of the path with its
		// leading slash, "/x/y/z".
		assertEquals(List.of("*=/x/y/z"), told);
	}

	@Test
	public void treesTakeAnyMakeAHandler() throws Exception {
		SimplePathTree<String> tree = new SimplePathTree<>();
		tree.add("/a", c -> "a");
		tree.add("/a/b", c -> "b");
		// "/a" and "/a/b" are both exact routes, so the shorter one must not take the longer path.
		assertEquals("a", tree.makeHandler(null, "/a"));
		assertEquals("b", tree.makeHandler(null, "/a/b"));
		SimplePathTree<String> one = new SimplePathTree<>();
		one.add("/only", c -> "only");
		assertEquals("only", one.makeUniqueHandler(null));
	}

	@Test
	public void everyCookieGetsItsOwnHeader() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		tree.add("/echo", c -> new EchoProcessor());
		start(tree);
		List<String> cookies = get("/echo").headers().allValues("Set-Cookie");
		// process sets zeta and then alpha, but the test expects two separate Set-Cookie headers
		// with alpha first.
		assertEquals(2, cookies.size());
		assertTrue(cookies.get(0).startsWith("alpha=2"));
		assertTrue(cookies.get(1).startsWith("zeta=1"));
	}

	@Test
	public void unroutedWebsocketIsClosedAndLaterTreesAreTried() throws Exception {
		SimplePathTree<WSProcessor> first = new SimplePathTree<>();
		first.add("/ws/a", c -> new ShoutReceiver());
		SimplePathTree<WSProcessor> second = new SimplePathTree<>();
		second.add("/ws/b", c -> new ShoutReceiver());
		// Both trees share one handler. /ws/b exists only in the second tree, so it is reached
		// only if that tree is tried after the first.
		startWS(first, second);
		BlockingQueue<String> heard = queue();
		connect("/ws/b", heard);
		assertEquals("hello", heard.poll(5, TimeUnit.SECONDS));
		BlockingQueue<String> refused = queue();
		connect("/ws/nope", refused);
		// /ws/nope matches neither tree, and the connection is expected to be closed.
		assertTrue(refused.poll(5, TimeUnit.SECONDS).startsWith("closed:"));
	}

	@Test
	public void pauseHoldsChunksUntilResume() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		BodyShouter reader = new BodyShouter(true);
		tree.add("/body", c -> reader);
		start(tree);
		// A 500000-byte body; BodyShouter(true) pauses on the first chunk it gets.
		byte[] body = new byte[500000];
		Arrays.fill(body, (byte) 'a');
		CompletableFuture<HttpResponse<String>> answer = client.sendAsync(request("/body").POST(BodyPublishers.ofByteArray(body)).build(), BodyHandlers.ofString());
		BodyFlowControl flow = reader.paused.get(10, TimeUnit.SECONDS);
		// The wait gives further chunks time to arrive if the pause had no effect; the count must
		// still be 1.
		Thread.sleep(300);
		assertEquals(1, reader.chunks);
		flow.resume();
		// After resume, the whole body comes back in upper case, all 500000 characters, and
		// bodyDone has run once.
		assertEquals(500000, answer.get(10, TimeUnit.SECONDS).body().length());
		assertEquals(1, reader.dones);
	}

	/**
	 * name is overloaded, and the "name" lookup must pick the no-argument form, which gives
	 * "plain".
	 */
	public static class Named {
		public String name() {
			return "plain";
		}

		public String name(String other) {
			return other;
		}
	}

	@Test
	public void getFromCallsTheNoArgumentMethodEvenWithoutWillBeA() throws Throwable {
		Map<String, Object> items = new HashMap<>();
		items.put("named", new DirectSingleton("named", new Named()));
		GetFrom gf = new GetFrom("value", new ReferenceExtractor("_named_"), "name");
		gf.instantiateSingleton(items);
		assertEquals("plain", gf.getInstance());
		// The second GetFrom goes through willBeA(String.class) first and must still pick the
		// no-argument overload.
		GetFrom typed = new GetFrom("value", new ReferenceExtractor("_named_"), "name");
		assertTrue(typed.willBeA(String.class, items));
		typed.instantiateSingleton(items);
		assertEquals("plain", typed.getInstance());
	}

	@Test
	public void referenceExtractFollowsAliasesLikeAssertValidity() throws Throwable {
		Map<String, Object> items = new HashMap<>();
		// "alias" holds a reference string to "store", so extract must follow it through to
		// "stored", and assertValidity returns null for a valid reference.
		items.put("alias", "_store_");
		items.put("store", new DirectSingleton("store", "stored"));
		ReferenceExtractor ref = new ReferenceExtractor("_alias_");
		assertNull(ref.assertValidity(items));
		assertEquals("stored", ref.extract(items));
	}

	@Test
	public void blockedWriterThrowsTheStreamError() throws Exception {
		// write refuses and then reports an IOException from another thread. The writer must stop
		// waiting and rethrow it as an IOException whose cause is that error.
		MemoryResponder refusing = new MemoryResponder() {
			@Override
			public boolean write(char[] cbuf, int offset, int cnt, ResponseReadyContinuation rr) {
				new Thread(() -> rr.streamError(new IOException("gone"))).start();
				return false;
			}
		};
		BackwardsCompatibleBlockingWriter writer = new BackwardsCompatibleBlockingWriter(refusing);
		CompletableFuture<Void> written = CompletableFuture.runAsync(() -> {
			try {
				writer.write("text");
				fail("write returned");
			} catch (IOException ex) {
				assertEquals("gone", ex.getCause().getMessage());
			}
		});
		// The 5-second bound makes a writer that never stops waiting fail the test.
		written.get(5, TimeUnit.SECONDS);
	}

	@Test
	public void aProcessorErrorAnswers500() throws Exception {
		SimplePathTree<RequestProcessor> tree = new SimplePathTree<>();
		// Both routes name things that do not exist, and each failure is expected to answer 500.
		tree.add("/files/{name}", c -> new FileResponseProcessor(new File("target"), "text/plain"));
		tree.add("/res/{name}", c -> new ResourceResponseProcessor());
		start(tree);
		assertEquals(500, get("/files/missing.txt").statusCode());
		assertEquals(500, get("/res/missing.txt").statusCode());
	}
}
