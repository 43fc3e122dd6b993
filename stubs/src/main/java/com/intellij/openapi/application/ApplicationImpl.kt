// Stand-in for the host IDE's API: the application. UI-thread requests go to the Swing event dispatch thread;
// read actions run their block at once (this stand-in has no locking model).
package com.intellij.openapi.application

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import javax.swing.SwingUtilities

class ApplicationImpl private constructor() : Application {
  private val bus = MessageBusImpl()
  private val services = ServiceContainer(this)

  override fun <T : Any?> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

  override fun getMessageBus(): MessageBus = bus

  override fun isDisposed() = Disposer.isDisposed(this)

  override fun dispose() {}

  override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun <T : Any?> runReadAction(computation: Computable<T>): T = computation.compute()

  companion object {
    @JvmStatic
    val instance: ApplicationImpl by lazy { ApplicationImpl() }
  }
}
