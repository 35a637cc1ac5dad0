/*
 * Builds one configured object from a map of settings. The constructor reads the "class" entry and
 * picks the single public constructor whose @Param names cover exactly the remaining config keys.
 * It then turns each parameter into an Extractor, chosen by the leading marker of the config
 * value. Later, assertValidity checks those extractors against the shared items map, and
 * instantiateSingleton or instantiateSeparate resolves them, coerces the values to the parameter
 * types and calls the constructor. Entries under "provideTo" become store/method pairs that
 * provideMe uses to hand a new instance to other items, and references to other items are exposed
 * through getReferences.
 */
package org.rallavan.server.di;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.rallavan.servlet.tda.TDAConfiguration;
import org.rallavan.ziwsh.intf.Param;
import org.pelmeren.exceptions.WrappedException;
import org.pelmeren.reflection.Reflection;

public class Instantiator implements Instantiatable {
	/**
	 * Pairs the extractor that locates a target object with the name of the method on it that
	 * provideMe invokes with this definition's instance.
	 */
	public class ProvidesInstance  {
		private final Extractor extr;
		private final String method;

		public ProvidesInstance(Extractor extr, String method) {
			this.extr = extr;
			this.method = method;
		}
	}

	protected final Logger logger = LoggerFactory.getLogger("DI");
	private final String name;
	/**
	 * A TreeSet ordered by ReferenceExtractor.compareTo, so two references that name the same item
	 * collapse to one entry.
	 */
	private final Set<ReferenceExtractor> refs = new TreeSet<>();
	/**
	 * instantiateCommon pairs entry i with constructor parameter i when it builds the argument
	 * array.
	 */
	private final ArrayList<Extractor> args;
	private final Class<?> clz;
	private final Constructor<?> ctor;
	/**
	 * Cached singleton, set only by instantiateSingleton; getInstance throws while it is still
	 * null.
	 */
	private Object instance;
	private final List<ProvidesInstance> provides = new ArrayList<>();

	public Instantiator(String name, Map<String, Object> config) {
		// Uses "args" as the file label and an error handler that turns every reported error into
		// a RuntimeException.
		this("args", name, config, null, e -> { throw new RuntimeException(e); });
	}

	/**
	 * config is consumed as it is read: each used key is removed, and whatever remains at the end
	 * is reported as unused, so the map must be mutable.
	 */
	public Instantiator(String file, String name, Map<String, Object> config, Map<String, Object> items, ErrorHandler eh) {
		this.name = name;
		if (!config.containsKey("class"))
			throw new RuntimeException("Must specify 'class'");
		String clzName = (String) config.get("class");
		config.remove("class");
		logger.info("  defining " + name + " from " + file + " of class " + clzName + " with " + config);
		try {
			// "%%" has to be tested before "%", because every "%%" value also starts with "%".
			if (clzName.startsWith("%%"))
				clzName = (String) new ConstantFormatter(clzName).extract(items);
			else if (clzName.startsWith("%"))
				clzName = (String) new ConstantExtractor(clzName).extract(items);
			try {
				clz = Class.forName(clzName);
			} catch (ClassNotFoundException ex) {
				eh.error("Cannot create " + name +": " + clzName + " does not exist");
				// Thrown after the error has been reported; the catch below rethrows it unchanged
				// rather than wrapping it.
				throw new IgnoreException();
			}
			List<Constructor<?>> ctors = findMatchingCtors(name, clz, eh);
			logger.debug("  found DI constructors " + ctors);
			// The choice depends on config keys, not on types. For example, config {path, size,
			// provideTo} matches ctor(@Param("path"), @Param("size")) but not
			// ctor(@Param("path")), because "size" would be left over.
			ctor = bestMatchingCtor(ctors, config);
			logger.debug("  chose constructor " + ctor);
			Class<?>[] parameterTypes = ctor.getParameterTypes();
			Annotation[][] anns = ctor.getParameterAnnotations();
			args = new ArrayList<Extractor>();
			for (int i=0;i<parameterTypes.length;i++) {
				Class<?> pt = parameterTypes[i];
				Annotation[] paramAnns = anns[i];
				String param = null;
				for (Annotation ann : paramAnns)
					if (ann instanceof Param)
						param = ((Param) ann).value();
				// Only a TDAConfiguration-typed parameter may lack @Param; it receives a
				// ConfigExtractor.
				if (param == null) {
					if (TDAConfiguration.class.isAssignableFrom(pt))
						args.add(new ConfigExtractor());
					else
						eh.error("Trying to create " + name +": constructor for " + clz + " " + ctor + " missing @Param annotation(s)");
				} else {
					// The name "instantiatableName" on a String parameter receives this
					// definition's own name instead of a config value; ctorMatch skips it as well.
					if ("instantiatableName".equals(param) && pt == String.class) {
						args.add(new InternalExtractor(name));
					} else {
						if (!config.containsKey(param))
							eh.error("Defining " + name + ": there is no definition for parameter " + param);
						logger.debug("  will pull " + param + " from item " + config.get(param));
						Object ref = config.get(param);
						Extractor extr;
						// Integer, String and primitive parameters take literal or marker-prefixed
						// values; every other type is treated as a reference to another item.
						if (pt == Integer.class || pt == String.class || pt.isPrimitive()) {
							if (ref instanceof String) {
								String rr = (String)ref;
								// Prefix "%%" selects a formatter, "%" a constant, "$" a
								// PropertyExtractor, and "_" an object reference, which is
								// rejected for these simple types; any other string is kept as a
								// literal.
								if (rr.startsWith("%%"))
									extr = new ConstantFormatter(rr);
								else if (rr.startsWith("%"))
									extr = new ConstantExtractor(rr);
								else if (rr.startsWith("$"))
									extr = new PropertyExtractor(rr);
								else if (rr.startsWith("_")) {
									eh.error(name + "." + param + " cannot be an object reference: " + ref);
									// Removing the key keeps it out of the unused-parameter
									// report, even though no extractor is added.
									config.remove(param);
									continue;
								} else
									extr = new ValueExtractor(ref);
							} else
								extr = new ValueExtractor(ref);
						} else {
							// A string here must have the form "_name_", or the ReferenceExtractor
							// constructor throws and the message is reported; non-string values
							// such as JSON objects pass through as literals.
							if (ref instanceof String) {
								try {
									extr = new ReferenceExtractor((String) ref);
									refs.add((ReferenceExtractor)extr);
								} catch (Exception ex) {
									eh.error("Defining " + name + ": reference parameter " + param + " " + ex.getMessage());
									continue;
								}
							} else
								extr = new ValueExtractor(ref);
						}
						args.add(extr);
						config.remove(param);
					}
				}
			}
			// "provideTo" may be a single JSONObject or a JSONArray of them, each carrying "store"
			// and "method".
			if (config.containsKey("provideTo")) {
				Object provideToValue = config.remove("provideTo");
				if (provideToValue instanceof JSONArray) {
					JSONArray ja = (JSONArray)provideToValue;
					for (int i=0;i<ja.length();i++) {
						doProvide(name, eh, ja.getJSONObject(i));
					}
				} else
					doProvide(name, eh, (JSONObject)provideToValue);
			}
			// Any key still present was consumed by no parameter and was not provideTo.
			if (!config.isEmpty()) {
				eh.error("Unused config parameters in " + name + ": " + config.keySet());
			}
		} catch (IgnoreException ex) {
			throw ex;
		} catch (Exception ex) {
			eh.error(ex.toString());
			throw WrappedException.wrap(ex);
		}
	}

	/**
	 * The store must be "_name_". The target is resolved only later, in provideMe, so it need not
	 * exist yet.
	 */
	private void doProvide(String name, ErrorHandler eh, JSONObject provideTo) throws JSONException {
		String store = provideTo.getString("store");
		String meth = provideTo.getString("method");
		logger.debug("Will provide " + name + " to " + store + "." + meth);
		try {
			Extractor extr = new ReferenceExtractor(store);
			provides.add(new ProvidesInstance(extr, meth));
		} catch (Exception ex) {
			eh.error("Defining " + name + ": no object " + store + " " + ex.getMessage());
		}
	}

	private static List<Constructor<?>> findMatchingCtors(String name, Class<?> clz, ErrorHandler eh) {
		Constructor<?>[] ctors = clz.getConstructors();
		if (ctors == null || ctors.length == 0)
			throw new RuntimeException("There are no constructors in " + clz);
		List<Constructor<?>> ret = new ArrayList<Constructor<?>>();
		for (Constructor<?> ctor : ctors) {
			Annotation[][] anns = ctor.getParameterAnnotations();
			boolean haveParamOnAll = true;
			for (int i=0;i<anns.length;i++) {
				boolean haveParam = false;
				for (int j=0;j<anns[i].length;j++)
					if (anns[i][j] instanceof Param) {
						haveParam = true;
						break;
					}
				// A TDAConfiguration parameter needs no @Param; it is handed the server's settings.
				haveParamOnAll &= haveParam || TDAConfiguration.class.isAssignableFrom(ctor.getParameterTypes()[i]);
			}
			if (haveParamOnAll)
				ret.add(ctor);
		}
		if (ret.isEmpty()) {
			eh.error(name + ": none of the constructors for " + clz + " has @Param annotations on all parameters");
			throw new IgnoreException();
		}
		return ret;
	}

	/**
	 * Zero matches and several matches are both configuration errors. ctors is non-empty here
	 * because findMatchingCtors throws when none qualify.
	 */
	private Constructor<?> bestMatchingCtor(List<Constructor<?>> ctors, Map<String, Object> config) {
		List<Constructor<?>> matching = new ArrayList<>();
		for (Constructor<?> c : ctors) {
			logger.debug("Looking at " + c + " with " + config.keySet());
			if (ctorMatch(c, config))
				matching.add(c);
		}
		if (matching.size() == 1)
			return matching.get(0);
		else if (matching.isEmpty())
			throw new ConfigException("None of the constructors for " + ctors.get(0).getName() + " has params for " + config.keySet());
		else
			throw new ConfigException("Multiple constructors for " + ctors.get(0).getName() + " have params for " + config.keySet() + ": " + matching);
	}

	private boolean ctorMatch(Constructor<?> c, Map<String, Object> config) {
		Set<String> have = new TreeSet<>(config.keySet());
		Annotation[][] anns = c.getParameterAnnotations();
		boolean missing = false;
		for (Annotation[] paramAnns : anns)
			for (Annotation ann : paramAnns)
				if (ann.annotationType() == Param.class) {
					String key = ((Param)ann).value();
					if (!key.equals("instantiatableName")) {
						if (config.containsKey(key))
							have.remove(key);
						else {
							logger.info("  cannot use " + c + ": there is no config field for " + key);
							missing = true;
						}
					}
				}
		// provideTo is handled after construction, so it never blocks a match.
		have.remove("provideTo");
		logger.debug("  have = " + have + " missing = " + missing);
		if (missing || !have.isEmpty())
			return false;
		else
			return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean willBeA(Class<?> parent, Map<String, Object> items) {
		// Answers from the declared class, even before any instance exists.
		return parent.isAssignableFrom(clz);
	}

	@Override
	public Set<ReferenceExtractor> getReferences() {
		return refs;
	}

	@Override
	public void assertValidity(Map<String, Object> items, ErrorHandler eh) {
		// Reports the problem of every extractor rather than stopping at the first.
		for (Extractor e : args) {
			String err = e.assertValidity(items);
			if (err != null)
				eh.error("In " + name + ", " + err);
		}
	}

	@Override
	public void instantiateSingleton(Map<String, Object> items) throws Throwable {
		// Only the first successful call builds the object; later calls do nothing. Unlike
		// instantiateSeparate, this path does not call provideMe.
		if (instance == null) {
			try {
				instance = instantiateCommon(items);
				logger.info("Instance for " + name + " is " + instance);
			} catch (Throwable t) {
				logger.error("creating " + name + " threw", t);
				throw t;
			}
		}
	}

	@Override
	public <T> T instantiateSeparate(Map<String, Object> items) {
		try {
			@SuppressWarnings("unchecked")
			T ret = (T) instantiateCommon(items);
			provideMe(ret, items);
			return ret;
		} catch (Throwable ex) {
			logger.error("Could not create " + name + " with " + items, ex);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T instantiateCommon(Map<String, Object> items) throws Throwable {
		logger.info("Instantiating " + name);
		logger.debug("Using " + items);
		String error = null;
		Object arr[] = new Object[args.size()];
		for (int i=0;i<args.size();i++) {
			Extractor ai = args.get(i);
			Object v = ai.extract(items);
			// "%...%" strings inside a JSON array value are replaced in place, and only the first
			// error message from these replacements is kept.
			if (v instanceof JSONArray) {
				String tmp = replaceStrings(items, (JSONArray)v);
				error = error != null ? error : tmp;
			}
			arr[i] = v;
			logger.debug("  with " + ai + " as " + arr[i]);
			// Both JSON null markers become Java null.
			if (arr[i] == JSONObject.NULL || arr[i] == JSONObject.EXPLICIT_NULL)
				arr[i] = null;
			else if (arr[i] != null && !ctor.getParameterTypes()[i].isInstance(arr[i]) && !(ctor.getParameterTypes()[i].isPrimitive() && (Integer.class.isInstance(arr[i]) || MethodType.methodType(ctor.getParameterTypes()[i]).wrap().returnType().isInstance(arr[i])))) {
				if (ctor.getParameterTypes()[i].isAssignableFrom(File.class) && String.class.isInstance(arr[i]))
					arr[i] = new File((String) arr[i]);
				else {
					// The loop continues after a bad argument, so each one is logged; the last
					// message is the one thrown.
					error = "Cannot assign arg " + i + " of " + name + " from " + ai + ": " + ctor.getParameterTypes()[i] + " <- " + arr[i].getClass();
					logger.error(error);
				}
			}
		}
		if (error != null)
			throw new ConfigException(error);
		try {
			T created = (T) ctor.newInstance(arr);
			// A constructed InstantiatorFactory is replaced by the result of its create, so the
			// caller receives the product rather than the factory.
			if (created instanceof InstantiatorFactory) {
				@SuppressWarnings("rawtypes")
				InstantiatorFactory fact = (InstantiatorFactory) created;
				created = (T) fact.create();
			}
			return created;
		} catch (InvocationTargetException ex) {
			logger.error("Error creating " + name, ex.getCause());
			throw ex.getCause();
		}
		
	}

	@Override
	public void provideMe(Object inst, Map<String, Object> items) {
		for (ProvidesInstance pi : provides) {
			logger.info("Providing " + this + " to " + pi.extr + "." + pi.method);
			try {
				Object provideTo = pi.extr.extract(items);
				Reflection.call(provideTo, pi.method, inst);
			} catch (ConfigException ex) {
				logger.error("Could not provide to " + pi.extr + " because it is not configured");
			}
		}
	}

	private String replaceStrings(Map<String, Object> items, JSONArray arr) throws JSONException {
		StringBuilder error = new StringBuilder();
		for (int i=0;i<arr.length();i++) {
			Object ai = arr.get(i);
			if (ai instanceof String) {
				String s = (String) ai;
				// Only strings that both start and end with "%" are rewritten; a string starting
				// with "%%" goes to ConstantFormatter and any other to ConstantExtractor.
				if (s.startsWith("%") && s.endsWith("%")) {
					arr.put(i, extract(items, s, error));
				}
			} else if (ai instanceof JSONArray) {
				String tmp = replaceStrings(items, (JSONArray) ai);
				error.append(tmp != null ? tmp : "");
			} else if (ai instanceof JSONObject) {
				String tmp = replaceStrings(items, (JSONObject) ai);
				error.append(tmp != null ? tmp : "");
			}
		}
		return error.length() == 0 ? null : error.toString();
	}
	
	private String replaceStrings(Map<String, Object> items, JSONObject obj) throws JSONException {
		StringBuilder error = new StringBuilder();
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String fld = it.next();
			Object fieldValue = obj.get(fld);
			if (fieldValue instanceof String) {
				String s = (String) fieldValue;
				if (s.startsWith("%") && s.endsWith("%")) {
					obj.put(fld,extract(items, s, error));
				}
			} else if (fieldValue instanceof JSONArray) {
				String tmp = replaceStrings(items, (JSONArray) fieldValue);
				error.append(tmp != null ? tmp : "");
			} else if (fieldValue instanceof JSONObject) {
				String tmp = replaceStrings(items, (JSONObject) fieldValue);
				error.append(tmp != null ? tmp : "");
			}
		}
		return error.length() == 0 ? null : error.toString();
	}

	/**
	 * Returns s unchanged when it has no "%" prefix. On a validity error, it appends the message
	 * plus a newline and returns null instead of extracting.
	 */
	private Object extract(Map<String, Object> items, String s, StringBuilder error) {
		Extractor extractor;
		if (s.startsWith("%%")) {
			extractor = new ConstantFormatter(s);
		} else if (s.startsWith("%")) {
			extractor = new ConstantExtractor(s);
		} else
			return s;
		String err = extractor.assertValidity(items);
		if (err != null) {
			error.append(err+"\n");
			return null;
		}
		return extractor.extract(items);
	}

	@Override
	public boolean hasInstance() {
		return instance != null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getInstance() {
		// Throws ConfigCascadeException until instantiateSingleton has succeeded.
		if (instance == null)
			throw new ConfigCascadeException("No instance created for " + name);
		return (T) instance;
	}

	@Override
	public String toString() {
		return "Instantiator[" + name + ":" + clz + "]";
	}
}
