// Stand-in for the host IDE's API: one line of a DSL panel; each call adds a component to the line, left to right.
package com.intellij.ui.dsl.builder

import com.intellij.ui.components.JBCheckBox
import java.awt.event.ActionEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel

interface Row {
  fun icon(icon: Icon): Cell<JLabel>

  /** HTML-capable text; links open in the browser. */
  fun text(text: String): Cell<JEditorPane>

  fun <T : JComponent> cell(component: T): Cell<T>

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton>

  fun checkBox(text: String): Cell<JBCheckBox>

  fun topGap(topGap: TopGap): Row

  fun bottomGap(bottomGap: BottomGap): Row

  /** The row takes the panel's spare height. */
  fun resizableRow(): Row
}
