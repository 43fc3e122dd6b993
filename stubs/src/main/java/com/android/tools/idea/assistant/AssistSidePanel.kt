// Stand-in for the host IDE's API: the assistant panel that shows a tutorial bundle. The stand-in has no
// tutorials: it shows the bundle's id.
package com.android.tools.idea.assistant

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

class AssistSidePanel(private val project: Project) : JPanel(BorderLayout()) {
  private val title = JLabel("", SwingConstants.CENTER)

  init {
    add(title, BorderLayout.NORTH)
  }

  fun showBundle(bundleId: String) {
    title.text = "Tutorial: $bundleId"
    revalidate()
    repaint()
  }
}
