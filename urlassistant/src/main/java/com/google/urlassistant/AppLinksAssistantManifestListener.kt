/*
 * Subscribes, when this project service is created, to application-wide VFS change batches and
 * notifies registered callbacks when a batch touches a manifest of this project. The bus
 * connection is tied to the service's own disposal, while each callback is dropped when the
 * disposable passed with it is disposed.
 */
package com.google.urlassistant

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.containers.DisposableWrapperList

/** Tells its listeners when an Android manifest of the project was created, edited or deleted. */
@Service(Service.Level.PROJECT)
class AppLinksAssistantManifestListener(private val project: Project) : Disposable {
  private val listeners = DisposableWrapperList<() -> Unit>()

  init {
    ApplicationManager.getApplication()
      .messageBus
      .connect(this)
      .subscribe(
        VirtualFileManager.VFS_CHANGES,
        object : BulkFileListener {
          override fun after(events: List<VFileEvent>) {
            // Callbacks run once per batch, however many manifests it touched, and only after the
            // changes have been applied.
            if (events.any { isProjectManifest(it.path) }) listeners.forEach { it() }
          }
        },
      )
  }

  /** [listener] runs after each manifest change, until [parentDisposable] is disposed. */
  fun addListener(parentDisposable: Disposable, listener: () -> Unit) {
    listeners.add(listener, parentDisposable)
  }

  private fun isProjectManifest(path: String): Boolean {
    val basePath = project.basePath ?: return false
    // Requiring the trailing slash keeps paths in a sibling folder such as "<base>-old" out; a
    // project with no base path matches nothing.
    return path.substringAfterLast('/') == MANIFEST_FILE_NAME && path.startsWith("$basePath/")
  }

  override fun dispose() {}

  companion object {
    private const val MANIFEST_FILE_NAME = "AndroidManifest.xml"

    @JvmStatic
    fun getInstance(project: Project): AppLinksAssistantManifestListener =
      project.getService(AppLinksAssistantManifestListener::class.java)
  }
}
