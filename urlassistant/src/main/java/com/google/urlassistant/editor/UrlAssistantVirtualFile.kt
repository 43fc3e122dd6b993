package com.google.urlassistant.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.testFramework.LightVirtualFile

/**
 * The in-memory file behind an assistant tab named [title]; [UrlAssistantFileEditor] shows the
 * window that [create] builds for it.
 */
class UrlAssistantVirtualFile(
  title: String,
  private val create: (Disposable) -> UrlAssistantWindowBase,
) : LightVirtualFile(title) {
  /** Builds the tab's window, disposed with [parent]. */
  fun createWindow(parent: Disposable): UrlAssistantWindowBase = create(parent)

  /** The assistant's windows fit their width, so they never force a horizontal scroll bar. */
  fun isHorizontalScrollMandatory(): Boolean = false

  companion object {
    /** Selects the open tab named [title], or opens a new one with the window [create] builds. */
    fun openOrCreate(project: Project, title: String, create: (Disposable) -> UrlAssistantWindowBase) {
      val fileEditorManager = FileEditorManager.getInstance(project)
      val file =
        fileEditorManager.openFiles.firstOrNull { it is UrlAssistantVirtualFile && it.name == title }
          ?: UrlAssistantVirtualFile(title, create)
      fileEditorManager.openFile(file, true)
    }
  }
}
