/*
 * Opens the assistant from an action, reusing an open tab that has the bundle's title or else
 * creating one whose window is a side panel for the project.
 */
package com.google.urlassistant.editor

import com.google.urlassistant.ui.UrlAssistantSidePanel
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Opens the assistant's tab, showing the link overview. */
class OpenUrlAssistantAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    // With no project there is no editor to open the tab in, so the action does nothing.
    val project = e.project ?: return
    UrlAssistantVirtualFile.openOrCreate(project, UrlAssistantBundle.message("url.assistant.editor.title")) {
      // Only a newly created tab's file keeps this lambda; it receives the disposable the panel is
      // disposed with.
      UrlAssistantSidePanel(project, it)
    }
  }
}
