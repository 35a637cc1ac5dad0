/*
 * Produces a value by calling a named public no-argument method on an object obtained through a
 * ReferenceExtractor. willBeA resolves the reference, unwraps an Instantiator to its instance,
 * finds the method and caches both the parent and the method. instantiateSingleton reuses that
 * cache, invokes the method once and keeps the result, which getInstance returns. The lookup runs
 * only until a method is found, so later calls with different items reuse the first parent.
 */
package org.rallavan.server.di;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.pelmeren.exceptions.NotImplementedException;

public class GetFrom implements Instantiatable {
	protected final Logger logger = LoggerFactory.getLogger("DI");
	private ReferenceExtractor getfrom;
	private String method;
	private String name;
	private Method meth;
	private Object parent;
	private Object value;

	public GetFrom(String name, ReferenceExtractor getfrom, String method) {
		this.name = name;
		this.getfrom = getfrom;
		this.method = method;
	}

	public String getName() {
		return name;
	}

	@Override
	public void assertValidity(Map<String,Object> items, ErrorHandler eh) {
		String ret = getfrom.assertValidity(items);
		if (ret != null)
			eh.error(ret);
	}

	public Set<ReferenceExtractor> getReferences() {
		Set<ReferenceExtractor> ret = new HashSet<ReferenceExtractor>();
		ret.add(getfrom);
		return ret;
	}

	@Override
	public boolean willBeA(Class<?> clz, Map<String, Object> items) {
		// A failed lookup leaves meth null, so the next call resolves the reference and searches
		// again.
		if (meth == null) {
			parent = getfrom.extract(items);
			logger.info("WillBeA.GetFrom(" + name + "," + getfrom + "," + method + ") has meth " + meth + " and parent " + parent);
			if (parent == null)
				return false;
			if (parent instanceof Instantiator)
				parent = ((Instantiator)parent).getInstance();
			logger.info("parent class is " + parent.getClass());
			for (Method m : parent.getClass().getMethods()) {
				logger.info("  have method " + m.getName());
				// The public method with this name and no parameters is taken.
				if (m.getName().equals(method) && m.getParameterCount() == 0) {
					meth = m;
					break;
				}
			}
			if (meth == null)
				return false;
		}
		// Compares the declared return type, not the runtime value, so a method declared to return
		// Object never matches a narrower class.
		return clz.isAssignableFrom(meth.getReturnType());
	}
	
	@Override
	public void instantiateSingleton(Map<String, Object> ic) throws Exception {
		logger.info("GetFrom(" + name + "," + getfrom + "," + method + ") has meth " + meth + " and parent " + parent);
		// willBeA sets meth and parent, so it is called here if nothing has called it yet.
		if (meth == null)
			willBeA(Object.class, ic);
		// A null result is not cached, so hasInstance stays false and a later call invokes the
		// method again.
		if (value == null && meth != null) {
			value = meth.invoke(parent);
		}
		logger.info("GetFrom returns " + value + "!!!!!!!");
	}

	@Override
	public <T> T instantiateSeparate(Map<String, Object> ic) {
		throw new NotImplementedException("I think this is reasonable - I don't see how to implement this");
	}

	@Override
	public boolean hasInstance() {
		return value != null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getInstance() {
		return (T) value;
	}

	@Override
	public void provideMe(Object inst, Map<String, Object> items) {
	}

}
