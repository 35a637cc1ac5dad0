package org.rallavan.servlet.tda;

/**
 * Lets a BodyChunkHandler hold back further chunks until it resumes.
 */
public interface BodyFlowControl {
	/**
	 * Holds back further chunks until resume is called.
	 */
	void pause();

	void resume() throws Exception;
}
