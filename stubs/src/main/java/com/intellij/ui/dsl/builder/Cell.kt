// Stand-in for the host IDE's API: one component in a DSL row.
package com.intellij.ui.dsl.builder

import javax.swing.JComponent
import javax.swing.JToggleButton

interface Cell<out T : JComponent> {
  val component: T

  /** The cell's column takes the row's spare width. */
  fun resizableColumn(): Cell<T>

  fun align(align: AlignX): Cell<T>
}

fun <T : JToggleButton> Cell<T>.selected(value: Boolean): Cell<T> {
  component.isSelected = value
  return this
}
