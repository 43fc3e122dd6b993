// Stand-in for the host IDE's API: a computation returning a value.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();
}
