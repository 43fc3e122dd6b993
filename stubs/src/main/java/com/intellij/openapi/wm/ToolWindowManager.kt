// Stand-in for the host IDE's API: the tool windows of a project, by id. Stand-ins that own a tool window
// (the chat, the launcher) register its component here.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

class ToolWindowManager(private val project: Project) {
  private val toolWindows = ConcurrentHashMap<String, ToolWindow>()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  fun registerToolWindow(id: String, component: JComponent): ToolWindow =
    ToolWindow(id, component).also { toolWindows[id] = it }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
