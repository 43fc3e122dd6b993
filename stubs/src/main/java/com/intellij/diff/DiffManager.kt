// Stand-in for the host IDE's API: creates diff views. The request panel shows a SimpleDiffPanel holding the
// two texts side by side, lines that differ highlighted.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.SimpleDiffPanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JPanel

class DiffManager private constructor() {
  fun createRequestPanel(project: Project?, parent: Disposable, window: Window?): DiffRequestPanel =
    RequestPanel()

  private class RequestPanel : DiffRequestPanel {
    private val diffPanel = SimpleDiffPanel()
    override val component: JComponent = JPanel(BorderLayout()).apply { add(diffPanel, BorderLayout.CENTER) }

    override fun setRequest(request: DiffRequest?) {
      diffPanel.setRequest(request)
    }
  }

  companion object {
    private val instance = DiffManager()

    @JvmStatic
    fun getInstance(): DiffManager = instance
  }
}
