package org.rallavan.servlet.tda;

/**
 * Receives the request body in chunks, then bodyDone once.
 */
public interface BodyChunkHandler {
	/**
	 * The chunk is bs from index from for len bytes.
	 */
	void chunk(byte[] bs, int from, int len, BodyFlowControl flow) throws Exception;

	void error(Throwable t);

	void bodyDone();
}
