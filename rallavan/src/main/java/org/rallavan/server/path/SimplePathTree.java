package org.rallavan.server.path;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.server.di.MakeAHandler;
import org.rallavan.servlet.tda.ParameterSource;
import org.rallavan.servlet.tda.RequestPathParameters;
import org.rallavan.servlet.tda.TDAConfiguration;

public class SimplePathTree<T> implements PathTree<T> {
	private final static Logger logger = LoggerFactory.getLogger("tdaserver");
	/**
	 * Used when the walk runs out of segments at this node, that is, when the path passed in is
	 * null.
	 */
	private MakeAHandler<T> terminatesHereHandler;
	/**
	 * Each value is either a MakeAHandler for a route ending at that segment or a nested PathTree
	 * for longer routes.
	 */
	private Map<String, Object> handlers;
	/**
	 * Holds the name from the last /{name} added here; all variable routes at this level share
	 * defTree, so only one name is kept.
	 */
	private String defVar;
	private PathTree<T> defTree;
	/**
	 * Takes this segment and everything after it; it cannot coexist with defVar or defTree at the
	 * same node.
	 */
	private MakeAHandler<T> everythingElseHandler;
	
	public SimplePathTree() {
		handlers = new HashMap<String, Object>();
		terminatesHereHandler = null;
	}

	@Override
	public boolean isEmpty() {
		// A node holding only a terminatesHere handler still counts as empty.
		return handlers.isEmpty() && defTree == null && everythingElseHandler == null;
	}
	
	@Override
	public void add(String path, MakeAHandler<T> handler) {
		if (path == null) {
			// A null path means the route ends at this node.
			if (terminatesHereHandler != null)
				throw new RuntimeException("Duplicate path");
			terminatesHereHandler = handler;
			return;
		}

		String rem = null;
		Object store = handler;
		// The search starts at index 1 so the leading slash stays with the first segment:
		// "/users/{id}" splits into "/users" and "/{id}".
		int idx = path.indexOf('/', 1);
		if (idx != -1) {
			rem = path.substring(idx);
			path = path.substring(0, idx);
		}
		if (path.startsWith("/*")) {
			if (rem != null)
				throw new PathConflictException("Cannot specify " + rem + " after /*");
			if (this.defVar != null || this.defTree != null)
				throw new PathConflictException("Cannot specify /{} and /* for path");
			if (this.everythingElseHandler != null)
				throw new PathConflictException("Cannot specify /* multiple times for same base path");
			this.everythingElseHandler = handler;
		} else if (path.startsWith("/{")) {
			if (this.everythingElseHandler != null)
				throw new PathConflictException("Cannot specify /{} and /* for same base path");
			// Strips "/{" and the final character, so "/{id}" gives "id".
			this.defVar = path.substring(2, path.length()-1);
			if (this.defTree == null)
				this.defTree = new SimplePathTree<T>();
			// rem may be null, and then the handler becomes the variable subtree's end handler.
			defTree.add(rem, handler);
		} else {
			store = handlers.get(path);
			if (rem != null) {
				PathTree<T> sub;
				if (store == null) { // there wasn't one
					sub = new SimplePathTree<T>();
					handlers.put(path, sub);
				} else if (store instanceof PathTree) {
					@SuppressWarnings("unchecked")
					PathTree<T> tmp = (PathTree<T>)store;
					sub = tmp;
				} else {
					// A leaf already at this segment moves into a new subtree as its end handler,
					// so "/a" and "/a/b" can coexist whichever is added first.
					@SuppressWarnings("unchecked")
					MakeAHandler<T> h = (MakeAHandler<T>)store;
					sub = new SimplePathTree<T>();
					sub.add(null, h);
					handlers.put(path, sub);
				}
				sub.add(rem, handler);
			} else if (store == null) {
				handlers.put(path, handler);
			} else if ((store instanceof PathTree)) {
				@SuppressWarnings("unchecked")
				PathTree<T> sub = (PathTree<T>)store;
				// Adding "/a" after "/a/b" puts the handler at the end of the existing subtree.
				sub.add(null, handler);
			} else
				throw new PathConflictException("Cannot specify the exact path " + path + " multiple times");
		}
	}

	@Override
	public T makeHandler(TDAConfiguration config, String path) throws Exception {
		if (path == null) {
			if (terminatesHereHandler == null)
				throw new PathResolutionException("There is no handler for the terminated path");
			return terminatesHereHandler.instantiate(config);
		}
		
		String rem = null;
		int idx = path.indexOf('/', 1);
		if (idx != -1) {
			rem = path.substring(idx);
			path = path.substring(0, idx);
		}

		if (this.handlers.containsKey(path)) {
			Object obj = handlers.get(path);
			if (obj instanceof MakeAHandler) {
				if (rem != null) {
					throw new PathResolutionException("cannot handle " + rem + " after " + path);
				} else {
					@SuppressWarnings("unchecked")
					MakeAHandler<T> dh = (MakeAHandler<T>)obj;
					return dh.instantiate(config);
				}
			} else { //instanceof PathTree<T> 
				@SuppressWarnings("unchecked")
				PathTree<T> pt = (PathTree<T>)obj;
				// A null rem resolves to the subtree's end handler, as for "/users" when both
				// "/users" and "/users/{id}" are routes.
				return pt.makeHandler(config, rem);
			}
		} else if (defTree != null) {
			// With route "/users/{id}", the request "/users/42" gives the "/users" subtree "/42".
			// That misses its literals, so defTree is called with null and reaches the "/{id}"
			// handler.
			return defTree.makeHandler(config, rem);
		} else if (everythingElseHandler != null) {
			return everythingElseHandler.instantiate(config);
		} else
			throw new PathResolutionException("There is no handler for " + path);
	}

	@Override
	public T makeUniqueHandler(TDAConfiguration config) throws Exception {
		if (terminatesHereHandler != null) {
			if (!handlers.isEmpty())
				throw new NoHandlerException("terminatesHere = " + terminatesHereHandler + " and we have " + handlers.size() + " handlers");
			return terminatesHereHandler.instantiate(config);
		} else if (handlers.size() == 1) {
			Object obj = handlers.values().iterator().next();
			if (obj instanceof MakeAHandler) {
				@SuppressWarnings("unchecked")
				MakeAHandler<T> dh = (MakeAHandler<T>)obj;
				return dh.instantiate(config);
			} else { //instanceof PathTree<T>
				@SuppressWarnings("unchecked")
				PathTree<T> pt = (PathTree<T>)obj;
				return pt.makeUniqueHandler(config);
			}
		} else if (handlers.isEmpty() && defTree != null) {
			return defTree.makeUniqueHandler(config);
		} else {
			throw new NoHandlerException("no handler could be found");
		}
	}

	@Override
	public void populate(RequestPathParameters instance, String path) {
		// A null path is used up, so there is nothing left to record.
		if (path == null)
			return;
		String rem = null;
		int idx = path.indexOf('/', 1);
		if (idx != -1) {
			rem = path.substring(idx);
			path = path.substring(0, idx);
		}
		// Only a segment that is not a literal here fills the variable, minus its slash: "/42"
		// gives "42" for "id".
		if (!handlers.containsKey(path) && this.defVar != null) {
			logger.debug("offering " + path.substring(1) + " for var " + this.defVar);
			instance.stringValue(this.defVar, path.substring(1), ParameterSource.PATH);
		} else if (rem == null && !handlers.containsKey(path) && this.everythingElseHandler != null) {
			instance.stringValue("*", path, ParameterSource.PATH);
		}
		if (rem != null) {
			Object rec = handlers.get(path);
			if (rec instanceof PathTree) {
				@SuppressWarnings("unchecked")
				PathTree<T> nested = (PathTree<T>)rec;
				nested.populate(instance, rem);
			} else if (this.defTree != null)
				this.defTree.populate(instance, rem);
			else if (this.everythingElseHandler != null) {
				instance.stringValue("*", path+rem, ParameterSource.PATH);
			}
		}
	}

	@Override
	public String toString() {
		// Shows only the literal map, not the variable or catch-all routes.
		return "SPT[" + handlers + "]";
	}
}
