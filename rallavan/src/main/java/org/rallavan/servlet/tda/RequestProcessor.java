package org.rallavan.servlet.tda;

/**
 * Made anew for each request; process is called once the request data has been handed to it.
 */
public interface RequestProcessor {
	void process(Responder r) throws Exception;
}
