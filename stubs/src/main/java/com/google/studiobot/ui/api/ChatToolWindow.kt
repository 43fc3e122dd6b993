// Stand-in for the IDE's AI assistant: the chat tool window "StudioBot" (project service), plain Swing. One tab
// per conversation shows its transcript as the agent streams it. A host window may embed [component]; if it
// is not on screen, the chat opens its own frame. Nothing is shown when the environment is headless.
package com.google.studiobot.ui.api

import com.google.studiobot.agentsdk.conversations.Conversation
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import javax.swing.JFrame
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

class ChatToolWindow(private val project: Project) : Disposable {
  private var frame: JFrame? = null

  /** The chat panel, one tab per conversation. Use on the Swing thread. */
  val component by lazy { JTabbedPane().apply { preferredSize = Dimension(560, 640) } }

  init {
    ToolWindowManager.getInstance(project).registerToolWindow("StudioBot") { activate() }
  }

  /** Brings the chat on screen (its own frame unless [component] is shown elsewhere); on the Swing thread. */
  private fun activate() {
    if (GraphicsEnvironment.isHeadless() || component.isShowing && frame?.isVisible != true) return
    val window = frame ?: JFrame("Gemini - ${project.name}").also {
      it.defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
      it.contentPane.add(component)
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
      component.addTab(conversation.displayName, JScrollPane(area))
      component.selectedIndex = component.tabCount - 1
      activate()
    }
  }

  override fun dispose() {
    frame?.let { SwingUtilities.invokeLater { it.dispose() } }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ChatToolWindow = project.service()
  }
}
