/*
 * Checks that an Instantiator built from a config map, with values resolved against a shared items
 * map, builds a new object on each DehydratedHandler.instantiate call. Config values can be plain,
 * %name% substitutions, $property$ lookups, _name_ object references, JSON values or a provideTo
 * target. The tests compare the constructor arguments each object records with the expected
 * values. Errors in a config are expected to reach the handler passed to the Instantiator.
 */
package org.rallavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.Test;
import org.rallavan.server.di.DehydratedHandler;
import org.rallavan.server.di.DirectSingleton;
import org.rallavan.server.di.IgnoreException;
import org.rallavan.server.di.Instantiator;
import org.rallavan.server.di.InstantiatorFactory;
import org.rallavan.server.grizzly.GrizzlyTDAConfiguration;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.Param;

public class WiringTest {

	public static class Part {
		final String label;

		public Part(@Param("label") String label) {
			this.label = label;
		}
	}

	/**
	 * The test expects a config that names this factory class to give the Part that create
	 * returns, so a reference to it yields label "made".
	 */
	public static class PartFactory implements InstantiatorFactory<Part> {
		public PartFactory() {
		}

		@Override
		public Part create() {
			return new Part("made");
		}
	}

	/**
	 * Records every constructor argument in order, so one assertEquals checks them all;
	 * instantiatableName is expected to receive the instantiator's own name, "widget".
	 */
	public static class Widget {
		final List<Object> got = new ArrayList<>();

		public Widget(@Param("instantiatableName") String me, @Param("port") int port, @Param("title") String title, @Param("home") String home,
				@Param("part") Part part, @Param("dir") File dir, @Param("list") JSONArray list, @Param("plain") String plain) {
			got.addAll(List.of(me, port, title, home, part.label, dir, list.toString(), plain));
		}
	}

	public static class Settings {
		final List<Object> got;

		/**
		 * The unannotated TDAConfiguration parameter is expected to receive the argument given to
		 * instantiate.
		 */
		public Settings(@Param("on") boolean on, @Param("ratio") double ratio, TDAConfiguration config) {
			got = List.of(on, ratio, config);
		}
	}

	/**
	 * Puts the class name under "class" and the rest as key/value pairs; for example
	 * config(Part.class, "label", "x") gives class "org.rallavan.WiringTest$Part" and label "x".
	 */
	private static Map<String, Object> config(Class<?> clz, Object... pairs) {
		Map<String, Object> ret = new HashMap<>();
		ret.put("class", clz.getName());
		for (int i = 0; i < pairs.length; i += 2)
			ret.put((String) pairs[i], pairs[i + 1]);
		return ret;
	}

	@Test
	public void buildsAnObjectPerRequestFromEveryKindOfValue() throws Throwable {
		// Read back through the "$rallavan.test.home$" form, which is expected to become
		// "/home/r".
		System.setProperty("rallavan.test.home", "/home/r");
		List<Object> registry = new ArrayList<>();
		Map<String, Object> items = new HashMap<>();
		items.put("host", "localhost");
		items.put("port", 8080);
		items.put("path", new DirectSingleton("path", "/srv"));
		items.put("registry", registry);
		Instantiator part = new Instantiator("part", config(PartFactory.class));
		// The part singleton is built before it goes into items, so "_madePart_" later resolves to
		// its Part.
		part.instantiateSingleton(items);
		items.put("madePart", part);
		// A lone "%port%" is expected to keep the Integer 8080, while "%%at %host%:%port%%%" is
		// expected to become the String "at localhost:8080"; JSONArray elements are substituted
		// too.
		Instantiator widget = new Instantiator("widget", config(Widget.class, "port", "%port%", "title", "%%at %host%:%port%%%", "home", "$rallavan.test.home$",
				"part", "_madePart_", "dir", "_path_", "list", new JSONArray("[\"%host%\",2]"), "plain", "text",
				"provideTo", new JSONObject("{\"store\":\"_registry_\",\"method\":\"add\"}")));
		DehydratedHandler<Widget> perRequest = new DehydratedHandler<>(widget, items);
		Widget first = perRequest.instantiate(null);
		assertEquals(List.of("widget", 8080, "at localhost:8080", "/home/r", "made", new File("/srv"), "[\"localhost\",2]", "text"), first.got);
		// Each call builds a new Widget, and provideTo calls registry.add on every one, so two
		// calls leave two entries.
		assertNotSame(first, perRequest.instantiate(null));
		assertEquals(2, registry.size());
		assertFalse(perRequest.isWS());
		assertTrue(new DehydratedHandler<>(new Instantiator("ws", config(ServerTestSupport.ShoutReceiver.class)), items).isWS());
	}

	@Test
	public void primitivesAndTheServerConfigurationReachTheConstructor() throws Exception {
		List<String> errors = new ArrayList<>();
		// Passes errors::add as the handler, so the final check of errors covers both construction
		// and assertValidity.
		Instantiator settings = new Instantiator("f", "settings", config(Settings.class, "on", true, "ratio", 0.5), null, errors::add);
		settings.assertValidity(new HashMap<>(), errors::add);
		TDAConfiguration server = new GrizzlyTDAConfiguration();
		Settings made = new DehydratedHandler<Settings>(settings, new HashMap<>()).instantiate(server);
		assertEquals(List.of(), errors);
		assertEquals(List.of(true, 0.5, server), made.got);
	}

	@Test
	public void configurationErrorsReachTheErrorHandler() {
		List<String> errors = new ArrayList<>();
		try {
			// A missing class is expected both to report "Cannot create nothing" and to throw
			// IgnoreException.
			new Instantiator("f", "nothing", new HashMap<>(Map.of("class", "no.such.Clz")), null, errors::add);
			throw new AssertionError("built a missing class");
		} catch (IgnoreException expected) {
		}
		// An object reference for a String parameter is expected only to be reported, with no
		// exception.
		new Instantiator("f", "bad", config(Part.class, "label", "_ref_"), null, errors::add);
		Instantiator missing = new Instantiator("f", "missing", config(Part.class, "label", "%nope%"), null, errors::add);
		// With empty items, %nope% has no definition, so validation reports it.
		missing.assertValidity(new HashMap<>(), errors::add);
		assertEquals(List.of("Cannot create nothing: no.such.Clz does not exist", "bad.label cannot be an object reference: _ref_",
				"In missing, There is no definition for nope"), errors);
	}
}
