/*
 * Refers to another configured item as "_name_". Lookups in the items map follow chains of alias
 * strings of the same form, and they accept only a File, Collection, Map, Instantiatable or the
 * explicit JSON null. For an Instantiatable, extract returns its built instance, so that item must
 * already have one. Ordering by name lets references sit in a sorted set.
 */
package org.rallavan.server.di;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class ReferenceExtractor implements Extractor, Comparable<ReferenceExtractor> {
	private final String actualName;

	public ReferenceExtractor(String ref) {
		if (ref.startsWith("_") && ref.endsWith("_")) {
			this.actualName = ref.substring(1, ref.length()-1);
		} else
			throw new RuntimeException("requires a reference, not " + ref);
	}

	@Override
	public String assertValidity(Map<String, Object> items) {
		Object ret = items.get(actualName);
		if (ret == null)
			return "There is no definition for " + actualName;
		ret = followAliases(items, ret);
		// A broken alias chain ends in null, which falls through to the "not a configured object"
		// message.
		if (ret instanceof File || ret instanceof Collection|| ret instanceof Map || ret instanceof Instantiatable || ret == JSONObject.EXPLICIT_NULL)
			return null;
		else {
			return actualName + " is not a configured object";
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object extract(Map<String, Object> items)  {
		Object ret = items.get(actualName);
		if (ret == null)
			throw new RuntimeException("There is no definition for " + actualName);
		ret = followAliases(items, ret);
		if (ret == JSONObject.EXPLICIT_NULL)
			return null;
		else if (ret instanceof File || ret instanceof Collection || ret instanceof Map)
			return ret;
		else if (ret instanceof Instantiatable)
			return ((Instantiatable)ret).getInstance();
		else 
			throw new RuntimeException(actualName + " is not a configured object");
	}
	
	private static Object followAliases(Map<String, Object> items, Object ret) {
		// Follows chains: with items {a: "_b_", b: someMap}, the reference "_a_" first finds "_b_"
		// and then resolves it to someMap.
		while (ret instanceof String && ((String)ret).startsWith("_") && ((String)ret).endsWith("_")) {
			String rr = (String)ret;
			ret = items.get(rr.substring(1, rr.length()-1));
		}
		return ret;
	}

	public String actualName() {
		return actualName;
	}

	@Override
	public int compareTo(ReferenceExtractor o) {
		return actualName.compareTo(o.actualName);
	}

	@Override
	public String toString() {
		return "Ref[" + actualName + "]";
	}
}
