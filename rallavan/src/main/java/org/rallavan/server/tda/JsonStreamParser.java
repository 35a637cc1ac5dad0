/*
 * Parses each complete string it receives as one JSON object and passes it on, forwarding null as
 * the end-of-data marker.
 */
package org.rallavan.server.tda;

import org.codehaus.jettison.json.JSONObject;

public class JsonStreamParser implements StringPresenter {
	private final JsonPresenter h;

	public JsonStreamParser(JsonPresenter h) {
		this.h = h;
	}

	@Override
	public void present(String s) throws Exception {
		if (s == null)
			h.present(null);
		else
			h.present(new JSONObject(s));
	}

}
