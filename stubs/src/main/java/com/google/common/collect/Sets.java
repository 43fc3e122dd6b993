// Stand-in for the maker's collections library: set factories.
package com.google.common.collect;

import java.util.LinkedHashSet;

public final class Sets {
  private Sets() {}

  /** An empty set that keeps insertion order. */
  public static <E> LinkedHashSet<E> newLinkedHashSet() {
    return new LinkedHashSet<>();
  }
}
