// Stand-in for the host IDE's API: a project opened from a folder (see ProjectManager.openProject).
package com.intellij.openapi.project

import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import java.nio.file.Path

class ProjectImpl internal constructor(private val folder: Path) : Project {
  private val bus = MessageBusImpl()
  private val services = ServiceContainer(this)

  override fun getName(): String = folder.fileName?.toString() ?: folder.toString()

  override fun getBasePath(): String = folder.toString()

  override fun <T : Any?> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

  override fun getMessageBus(): MessageBus = bus

  override fun isDisposed() = Disposer.isDisposed(this)

  /**
   * Empty here; the platform's project, by contrast, tears down its services and message bus on
   * dispose.
   */
  override fun dispose() {}
}
