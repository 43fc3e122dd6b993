// Stand-in for the host IDE's API: creates diff views (a SimpleDiffPanel showing the two texts side by side).
package com.intellij.diff

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.util.SimpleDiffPanel
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Window
import javax.swing.JComponent
import javax.swing.JPanel

class DiffManager private constructor() {
  fun createRequestPanel(project: Project?, parent: Disposable, window: Window?) = DiffRequestPanel()

  companion object {
    private val instance = DiffManager()

    @JvmStatic
    fun getInstance(): DiffManager = instance
  }
}

/** An embeddable diff view: a panel holding the SimpleDiffPanel. */
class DiffRequestPanel internal constructor() {
  private val diffPanel = SimpleDiffPanel()
  val component: JComponent = JPanel(BorderLayout()).apply { add(diffPanel) }

  fun setRequest(request: SimpleDiffRequest?) = diffPanel.setRequest(request)
}
