// Stand-in for the host IDE's API: the tool windows of a project, by id. Stand-ins that own a tool window
// (the chat) register it here.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class ToolWindowManager(private val project: Project) {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  fun registerToolWindow(id: String, show: () -> Unit) {
    toolWindows[id] = ToolWindow(show)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
