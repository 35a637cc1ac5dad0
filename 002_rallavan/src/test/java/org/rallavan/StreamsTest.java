package org.rallavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rallavan.server.tda.StringAssembler;
import org.rallavan.server.tda.readers.PathReader;
import org.rallavan.server.tda.writers.ContinuationWriter;
import org.rallavan.server.tda.writers.MemoryResponder;
import org.rallavan.servlet.tda.ResponseReadyContinuation;

public class StreamsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pathReaderPresentsTheWholeFileThenNull() throws Exception {
		Path file = folder.newFile().toPath();
		Files.writeString(file, "more than one chunk of bytes");
		CompletableFuture<String> got = new CompletableFuture<>();
		PathReader.send(file, new StringAssembler(got::complete));
		assertEquals("more than one chunk of bytes", got.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void continuationWriterHoldsBackUntilReadyAndKeepsOrder() throws Exception {
		MemoryResponder resp = new MemoryResponder() {
			boolean first = true;

			@Override
			public boolean write(String string, ResponseReadyContinuation rr) throws java.io.IOException, org.rallavan.servlet.tda.NotReadyException {
				super.write(string, rr);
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
		assertEquals("a", resp.writer.toString());
		assertFalse(resp.done);
		assertTrue(cw.responseReady());
		assertEquals("abc", resp.writer.toString());
		assertTrue(resp.done);
	}
}
