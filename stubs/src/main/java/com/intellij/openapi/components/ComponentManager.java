// Stand-in for the host IDE's API: a holder of services and a message bus (the application or a project).
package com.intellij.openapi.components;

import com.intellij.util.messages.MessageBus;

public interface ComponentManager {
  /** The one instance of {@code serviceClass} in this container, created on first request. */
  <T> T getService(Class<T> serviceClass);

  MessageBus getMessageBus();

  boolean isDisposed();
}
