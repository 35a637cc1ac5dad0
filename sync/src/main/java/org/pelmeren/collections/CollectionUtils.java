package org.pelmeren.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {

  /**
   * Collects what the iterator gives, in order.
   */
  public static <T> List<T> array(Iterator<T> it) {
    // The iterator is consumed, and an exhausted or empty one gives an empty list.
    List<T> ret = new ArrayList<>();
    it.forEachRemaining(ret::add);
    return ret;
  }

}
