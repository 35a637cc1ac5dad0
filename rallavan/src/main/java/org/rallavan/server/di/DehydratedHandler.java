/*
 * Pairs an Instantiatable entry with a shared items map and builds a new handler from them for
 * each configuration it is given.
 */
package org.rallavan.server.di;

import java.util.HashMap;
import java.util.Map;

import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.WSProcessor;

public class DehydratedHandler<T> implements MakeAHandler<T> {
	private final Instantiatable entry;
	private final Map<String, Object> items;

	public DehydratedHandler(Instantiatable entry, Map<String,Object> items) {
		this.entry = entry;
		this.items = items;
	}

	@Override
	public T instantiate(TDAConfiguration config) throws Exception {
		// Works on a copy, so the TDAConfiguration added for one call never reaches the shared map
		// or any other call.
		Map<String, Object> instanceItems = new HashMap<>(items);
		instanceItems.put("TDAConfiguration", config);
		return entry.instantiateSeparate(instanceItems);
	}
	
	public boolean isWS() {
		// Checked against the shared items, which lack the per-call TDAConfiguration that
		// instantiate adds.
		return entry.willBeA(WSProcessor.class, items);
	}
}
