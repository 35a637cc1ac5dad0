/*
 * Checks SimplePathTree routing without a server: exact, {variable} and * entries, what populate
 * reports for a matched path, and which exception add or makeHandler throws. Handlers are plain
 * Strings, and the config argument is null throughout.
 */
package org.rallavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.rallavan.server.path.NoHandlerException;
import org.rallavan.server.path.PathConflictException;
import org.rallavan.server.path.PathResolutionException;
import org.rallavan.server.path.SimplePathTree;

public class PathTreeTest {

	@Test
	public void exactVariableAndCatchAllRoutes() throws Exception {
		SimplePathTree<String> tree = new SimplePathTree<>();
		assertTrue(tree.isEmpty());
		tree.add("/users", c -> "list");
		tree.add("/users/{id}/name", c -> "name");
		tree.add("/static/*", c -> "static");
		assertFalse(tree.isEmpty());
		assertEquals("list", tree.makeHandler(null, "/users"));
		assertEquals("name", tree.makeHandler(null, "/users/7/name"));
		assertEquals("static", tree.makeHandler(null, "/static/a/b"));
		List<String> told = new ArrayList<>();
		// Only path variables are reported, so "/users/7/name" gives the single entry "PATH id=7".
		tree.populate((name, value, source) -> told.add(source + " " + name + "=" + value), "/users/7/name");
		assertEquals(List.of("PATH id=7"), told);
	}

	@Test
	public void conflictsAndMissingRoutesAreReported() throws Exception {
		SimplePathTree<String> tree = new SimplePathTree<>();
		tree.add("/a", c -> "a");
		tree.add("/b/{x}", c -> "x");
		expect(PathConflictException.class, () -> tree.add("/a", c -> "again"));
		// A catch-all at /b conflicts with the {x} variable already there.
		expect(PathConflictException.class, () -> tree.add("/b/*", c -> "all"));
		expect(PathResolutionException.class, () -> tree.makeHandler(null, "/c"));
		// An exact route does not match a longer path that starts with it.
		expect(PathResolutionException.class, () -> tree.makeHandler(null, "/a/deeper"));
		// This tree has two routes, and makeUniqueHandler throws NoHandlerException.
		expect(NoHandlerException.class, () -> tree.makeUniqueHandler(null));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * The exception must be exactly of class clz, not a subclass. If nothing is thrown, the
	 * AssertionError names the missing class.
	 */
	static void expect(Class<? extends Exception> clz, Call call) {
		try {
			call.run();
		} catch (Exception ex) {
			assertEquals(clz, ex.getClass());
			return;
		}
		throw new AssertionError("no " + clz.getSimpleName());
	}
}
