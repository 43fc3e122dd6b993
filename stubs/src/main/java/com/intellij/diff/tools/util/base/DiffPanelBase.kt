// Stand-in for the host IDE's API: a diff view's panel: notifications on top, the content below.
package com.intellij.diff.tools.util.base

import java.awt.BorderLayout
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class DiffPanelBase : JPanel(BorderLayout()) {
  private val notificationsPanel = JPanel().apply {
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    isOpaque = false
  }

  init {
    add(notificationsPanel, BorderLayout.NORTH)
  }

  /** Replaces the notifications shown above the content. */
  fun setPersistentNotifications(components: List<JComponent>) {
    notificationsPanel.removeAll()
    components.forEach { notificationsPanel.add(it) }
    notificationsPanel.revalidate()
    notificationsPanel.repaint()
  }

  /** Replaces the content. */
  protected fun setContent(content: JComponent) {
    (layout as BorderLayout).getLayoutComponent(BorderLayout.CENTER)?.let { remove(it) }
    add(content, BorderLayout.CENTER)
    revalidate()
    repaint()
  }
}
