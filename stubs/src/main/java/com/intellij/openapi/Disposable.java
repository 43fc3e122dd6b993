// Stand-in for the host IDE's API: an object that releases its resources when disposed (see Disposer).
package com.intellij.openapi;

public interface Disposable {
  void dispose();
}
