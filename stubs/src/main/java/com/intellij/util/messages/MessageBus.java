// Stand-in for the host IDE's API: a message bus (one for the application, one per project).
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

public interface MessageBus {
  /** A connection that ends when {@code parentDisposable} is disposed. */
  MessageBusConnection connect(Disposable parentDisposable);

  /** A proxy that delivers each call, synchronously, to every current subscriber of the topic. */
  <L> L syncPublisher(Topic<L> topic);
}
