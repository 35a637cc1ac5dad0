package org.rallavan.server.tda;

import org.codehaus.jettison.json.JSONObject;

// A thing which is intended to be called by the framework whenever data is available in order
// to be used by the service client
@FunctionalInterface
public interface JsonPresenter {

	/**
	 * A null object marks the end of the data.
	 */
	void present(JSONObject object) throws Exception;

}
