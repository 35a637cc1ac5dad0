/*
 * Wraps an already existing object as a named Instantiatable that has no references and performs
 * no validity checks. Its instance is the wrapped object from construction onward, so
 * instantiateSingleton and provideMe do nothing. willBeA tests the object itself, and
 * instantiateSeparate throws NotImplementedException.
 */
package org.rallavan.server.di;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.pelmeren.exceptions.NotImplementedException;

public class DirectSingleton implements Instantiatable {
	private final String name;
	private final Object actual;

	public DirectSingleton(String name, Object actual) {
		this.name = name;
		this.actual = actual;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Set<ReferenceExtractor> getReferences() {
		return new HashSet<>();
	}

	@Override
	public boolean willBeA(Class<?> clz, Map<String, Object> items) {
		// isInstance is false for a null object, so a wrapped null matches no class.
		return clz.isInstance(actual);
	}

	@Override
	public void instantiateSingleton(Map<String, Object> ic) throws Throwable {
	}

	@Override
	public <T> T instantiateSeparate(Map<String, Object> ic) {
		throw new NotImplementedException();
	}
	
	@Override
	public boolean hasInstance() {
		// Reports true even when the wrapped object is null, because the value is supplied at
		// construction rather than built later.
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getInstance() {
		return (T) actual;
	}

	@Override
	public void assertValidity(Map<String, Object> items, ErrorHandler eh) {
	}

	@Override
	public void provideMe(Object inst, Map<String, Object> items) {
	}

	@Override
	public String toString() {
		return "Direct[" + name + "]";
	}
}
