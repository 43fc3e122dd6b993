/*
 * Makes the platform open assistant files in the assistant's editor. Only UrlAssistantVirtualFile
 * instances are accepted, and creating the editor relies on that to cast the file.
 */
package com.google.urlassistant.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Opens each [UrlAssistantVirtualFile] in a [UrlAssistantFileEditor]. */
class UrlAssistantFileEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile): Boolean = file is UrlAssistantVirtualFile

  override fun createEditor(project: Project, file: VirtualFile): FileEditor =
    UrlAssistantFileEditor(project, file as UrlAssistantVirtualFile)

  /**
   * Fixed id that tells this editor type apart from others.
   */
  override fun getEditorTypeId(): String = "url-assistant-editor"
}
