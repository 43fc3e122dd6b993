// Stand-in for the host IDE's API: the application. UI-thread requests go to the Swing event dispatch thread;
// read and write actions run their block at once (re-entrant; this stand-in has no locking model).
package com.intellij.openapi.application

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import javax.swing.SwingUtilities

class ApplicationImpl private constructor() : Application {
  private val bus = MessageBusImpl(null, "application")
  private val services = ServiceContainer(this, this)

  init {
    Disposer.register(this, bus)
  }

  /** The application's service container (the launcher may register implementations here). */
  val serviceContainer: ServiceContainer get() = services

  override fun <T : Any?> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

  override fun getMessageBus(): MessageBus = bus

  override fun isDisposed() = Disposer.isDisposed(this)

  override fun dispose() {}

  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
  }

  override fun isDispatchThread() = SwingUtilities.isEventDispatchThread()

  override fun runReadAction(action: Runnable) = action.run()

  override fun <T : Any?> runReadAction(computation: Computable<T>): T = computation.compute()

  override fun runWriteAction(action: Runnable) = action.run()

  override fun <T : Any?> runWriteAction(computation: Computable<T>): T = computation.compute()

  override fun toString() = "Application"

  companion object {
    @JvmStatic
    val instance: ApplicationImpl by lazy { ApplicationImpl() }
  }
}
