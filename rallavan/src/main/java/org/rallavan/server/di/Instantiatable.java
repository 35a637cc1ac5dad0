/*
 * Contract for a named configured object: it lists the references it depends on, predicts its type
 * with willBeA, builds a shared or a separate instance from an items map, and reports problems
 * through an ErrorHandler.
 */
package org.rallavan.server.di;

import java.util.Map;
import java.util.Set;

public interface Instantiatable {
	public abstract String getName();

	public abstract Set<ReferenceExtractor> getReferences();

	public abstract boolean willBeA(Class<?> clz, Map<String, Object> items);

	public abstract void instantiateSingleton(Map<String, Object> ic) throws Throwable;

	public abstract <T> T instantiateSeparate(Map<String, Object> ic);
	
	public abstract boolean hasInstance();
	
	public abstract <T> T getInstance();

	public abstract void assertValidity(Map<String, Object> items, ErrorHandler eh);

	public abstract void provideMe(Object inst, Map<String, Object> items);

}
