// Stand-in for the host IDE's API: a plain Swing scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane(view: Component?) : JScrollPane(view) {
  /** Plain Swing scroll bars never overlap the view. */
  fun setOverlappingScrollBar(overlapping: Boolean) {}
}
