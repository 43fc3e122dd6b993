// Stand-in for the host IDE's API: a plain Swing scroll pane.
package com.intellij.ui.components

import java.awt.Component
import javax.swing.JScrollPane

open class JBScrollPane : JScrollPane {
  private var overlappingScrollBar = false

  constructor() : super()

  constructor(view: Component?) : super(view)

  /** Remembered only; plain Swing scroll bars never overlap the view. */
  fun setOverlappingScrollBar(overlapping: Boolean) {
    overlappingScrollBar = overlapping
  }
}
