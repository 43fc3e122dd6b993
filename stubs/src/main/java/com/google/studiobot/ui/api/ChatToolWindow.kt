// Stand-in for the IDE's AI assistant: the chat tool window (project service), plain Swing, registered as
// tool window "StudioBot". One tab per conversation shows its transcript as the agent streams it. A host
// window may embed [component]; if it is not on screen, the chat opens its own frame. Nothing is shown (or
// registered) when the environment is headless.
package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.conversations.Conversation
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

class ChatToolWindow(private val project: Project) : Disposable {
  private var tabs: JTabbedPane? = null
  private var frame: JFrame? = null

  /** The chat panel, one tab per conversation. Use on the Swing thread. */
  val component: JComponent
    get() = tabs ?: JTabbedPane().also {
      it.preferredSize = Dimension(560, 640)
      tabs = it
    }

  init {
    if (!GraphicsEnvironment.isHeadless()) ToolWindowManager.getInstance(project).registerToolWindow(TOOL_WINDOW_ID, component)
  }

  /** Brings the chat on screen (its own frame unless [component] is shown elsewhere). */
  fun activate() {
    if (GraphicsEnvironment.isHeadless()) return
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater { activate() }
      return
    }
    val panel = component
    if (panel.isShowing && frame?.isVisible != true) return
    val window = frame ?: JFrame("Gemini - ${project.name}").also {
      it.defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
      it.contentPane.add(panel)
      it.pack()
      frame = it
    }
    window.isVisible = true
    window.toFront()
  }

  internal fun open(conversation: Conversation) {
    if (GraphicsEnvironment.isHeadless()) return
    SwingUtilities.invokeLater {
      val area = JTextArea(conversation.transcript).apply {
        isEditable = false
        lineWrap = true
        wrapStyleWord = true
      }
      conversation.onChange {
        SwingUtilities.invokeLater {
          area.text = conversation.transcript
          area.caretPosition = area.document.length
        }
      }
      val pane = component as JTabbedPane
      pane.addTab(conversation.displayName, JScrollPane(area))
      pane.selectedIndex = pane.tabCount - 1
      activate()
    }
  }

  override fun dispose() {
    val window = frame ?: return
    frame = null
    SwingUtilities.invokeLater { window.dispose() }
  }

  companion object {
    const val TOOL_WINDOW_ID = "StudioBot"

    @JvmStatic
    fun getInstance(project: Project): ChatToolWindow = project.service()
  }
}
