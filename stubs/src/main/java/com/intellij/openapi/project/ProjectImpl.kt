// Stand-in for the host IDE's API: a project opened from a folder (see ProjectManager.openProject).
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationImpl
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.MessageBusImpl
import java.nio.file.Path

class ProjectImpl internal constructor(val folder: Path) : Project {
  private val bus = MessageBusImpl(ApplicationImpl.instance.messageBus as MessageBusImpl, "project ${folder.fileName}")
  private val services = ServiceContainer(this, this)

  init {
    Disposer.register(this, bus)
  }

  /** The project's service container (the launcher may register implementations here). */
  val serviceContainer: ServiceContainer get() = services

  override fun getName(): String = folder.fileName?.toString() ?: folder.toString()

  override fun getBasePath(): String = folder.toString()

  override fun getBaseDir(): VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(folder)!!

  override fun isOpen() = !isDisposed

  override fun <T : Any?> getService(serviceClass: Class<T>): T = services.getService(serviceClass)

  override fun getMessageBus(): MessageBus = bus

  override fun isDisposed() = Disposer.isDisposed(this)

  override fun dispose() {
    ProjectManager.getInstance().forget(this)
  }

  override fun toString() = "Project(${getName()})"
}
