package org.rallavan.server.tda.readers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.tda.BytesPresenter;

/**
 * Reads a file in chunks and passes each one on, ending with null.
 */
public class PathReader implements CompletionHandler<Integer, Object> {
	protected final Logger logger = LoggerFactory.getLogger("PathReader");
	private final AsynchronousFileChannel channel;
	private final BytesPresenter handler;
	private final ByteBuffer b = ByteBuffer.allocate(5); // TODO: allocate a block size
	private int pos = 0;

	public PathReader(Path from, BytesPresenter h) throws IOException {
		this.handler = h;
		this.channel = AsynchronousFileChannel.open(from);
	}
	
	public static void send(Path from, BytesPresenter h) throws Exception {
		// The first read begins at offset 0.
		new PathReader(from, h).doread(0);
	}

	private void doread(int amount) {
		// Advances the file offset by the bytes just read before the next read.
		pos += amount;
		channel.read(this.b, pos, null, this);
	}

	@Override
	public void completed(Integer count, Object att) {
		try {
			// -1 means end of file, so the file is closed and the end marker is sent.
			if (count == -1) {
				channel.close();
				handler.present(null);
			} else if (count == 0) {
				// TODO: need to select() ...
				logger.debug("blocked ... need to select()");
			} else {
				byte[] bs = new byte[count];
				// flip, get and clear reset the buffer so it can be reused for the next read.
				b.flip();
				b.get(bs);
				handler.present(bs);
				b.clear();
				doread(count);
			}
		} catch (Throwable ex) {
			// Errors from the presenter are sent to the same path as I/O failures.
			failed(ex, null);
		}
	}

	@Override
	public void failed(Throwable ex, Object att) {
		ex.printStackTrace();
		// No more data will come, so the file is closed and the presenter gets the end marker.
		try {
			channel.close();
			handler.present(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
