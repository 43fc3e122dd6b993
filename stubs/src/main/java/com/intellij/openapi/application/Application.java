// Stand-in for the host IDE's API: the application (UI thread access, read actions, app services, bus).
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;

public interface Application extends ComponentManager, Disposable {
  /** Queues {@code runnable} on the Swing event dispatch thread (never runs it inline). */
  void invokeLater(Runnable runnable);

  <T> T runReadAction(Computable<T> computation);
}
