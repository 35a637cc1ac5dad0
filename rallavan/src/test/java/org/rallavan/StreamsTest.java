/*
 * Checks stream helpers directly, without a server. PathReader must deliver a whole file and leave
 * it closed. InputStreamResponder must pass a refused write to handleError, and ContinuationWriter
 * must hold writes while its Responder is not ready. Each test overrides one MemoryResponder
 * method to refuse or delay output and records what reaches it.
 */
package org.rallavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rallavan.server.tda.StringAssembler;
import org.rallavan.server.tda.readers.PathReader;
import org.rallavan.server.tda.writers.ContinuationWriter;
import org.rallavan.server.tda.writers.MemoryResponder;
import org.rallavan.servlet.basic.InputStreamResponder;
import org.rallavan.servlet.tda.NotReadyException;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

public class StreamsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pathReaderPresentsTheWholeFileThenNull() throws Exception {
		Path file = folder.newFile().toPath();
		// Files.writeString writes UTF-8, so each é is two bytes, and the assembled text must keep
		// them whole.
		Files.writeString(file, "more than one chunk of bytes: ééé");
		CompletableFuture<String> got = new CompletableFuture<>();
		PathReader.send(file, new StringAssembler(got::complete));
		assertEquals("more than one chunk of bytes: ééé", got.get(5, TimeUnit.SECONDS));
		// /proc/self/fd lists this process's open descriptors on Linux, and none may still point
		// at the file once it has been delivered.
		try (Stream<Path> open = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(open.anyMatch(fd -> linksTo(fd, file)));
		}
	}

	private static boolean linksTo(Path fd, Path file) {
		try {
			// toRealPath resolves any symbolic links in the temporary folder's path, so it
			// compares equal to a descriptor's target. A descriptor that cannot be read counts as
			// no match.
			return Files.readSymbolicLink(fd).equals(file.toRealPath());
		} catch (IOException ex) {
			return false;
		}
	}

	@Test
	public void refusedOutputReachesTheResponderAsAnError() throws Exception {
		List<Throwable> errors = new ArrayList<>();
		MemoryResponder refusing = new MemoryResponder() {
			int writes;

			@Override
			public boolean write(char[] cbuf, int offset, int cnt, ResponseReadyContinuation rr) throws IOException, NotReadyException {
				// The second write throws NotReadyException, so the 25000 characters are expected
				// to take more than one write.
				if (++writes == 2)
					throw new NotReadyException();
				return super.write(cbuf, offset, cnt, rr);
			}

			@Override
			public void handleError(Throwable err) {
				errors.add(err);
			}
		};
		new InputStreamResponder().sendText(refusing, new StringReader("x".repeat(25000)), "text/plain", 0);
		// The refusal is expected to reach handleError exactly once.
		assertEquals(1, errors.size());
	}

	@Test
	public void continuationWriterHoldsBackUntilReadyAndKeepsOrder() throws Exception {
		MemoryResponder resp = new MemoryResponder() {
			boolean first = true;

			@Override
			public boolean write(String string, ResponseReadyContinuation rr) throws IOException, NotReadyException {
				super.write(string, rr);
				// The first write is taken but reports not ready, and every later write reports
				// ready.
				boolean ready = !first;
				first = false;
				return ready;
			}
		};
		ContinuationWriter cw = new ContinuationWriter(resp);
		cw.write("a");
		cw.write("b");
		cw.write("c");
		cw.done();
		// After the first write returns false, "b", "c" and done are held back.
		assertEquals("a", resp.writer.toString());
		assertFalse(resp.done);
		// responseReady sends the held writes in order and then done, so the output becomes "abc".
		assertTrue(cw.responseReady());
		assertEquals("abc", resp.writer.toString());
		assertTrue(resp.done);
	}
}
