/*
 * Calls a public method by name and returns its result, choosing the first method from getMethods
 * whose parameter count and types accept the arguments. Exceptions thrown inside the method come
 * out unwrapped from InvocationTargetException, so callers see the method's own failure.
 */
package org.pelmeren.reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.pelmeren.exceptions.WrappedException;

public class Reflection {

  /**
   * Calls the public method of that name whose parameters accept the arguments, and returns its
   * result.
   */
  public static Object call(Object target, String method, Object... args) {
    for (Method m : target.getClass().getMethods()) {
      if (m.getName().equals(method) && accepts(m.getParameterTypes(), args)) {
        try {
          return m.invoke(target, args);
        } catch (InvocationTargetException ex) {
          // Unchecked causes are rethrown as they are and checked ones are wrapped; any other
          // cause is an Error and is thrown directly.
          if (ex.getCause() instanceof Exception)
            throw WrappedException.wrap((Exception) ex.getCause());
          throw (Error) ex.getCause();
        } catch (IllegalAccessException ex) {
          throw WrappedException.wrap(ex);
        }
      }
    }
    throw new IllegalArgumentException("There is no method " + method + " on " + target.getClass() + " for " + args.length + " arguments");
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    if (types.length != args.length)
      return false;
    for (int i = 0; i < types.length; i++)
      if (args[i] != null && !types[i].isInstance(args[i]) && !types[i].isPrimitive())
        return false;
    return true;
  }

}
