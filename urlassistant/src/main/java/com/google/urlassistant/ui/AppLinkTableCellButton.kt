/*
 * Renders one overview table cell as a borderless button that holds a label showing the cell's
 * value as text. The label's colours and border follow the table's selected and focused state, and
 * they are reapplied whenever UI settings change. Its accessible context reports a push button
 * named after the label text, with a hint about viewing link details.
 */
package com.google.urlassistant.ui

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.GridBagLayout
import javax.accessibility.AccessibleContext
import javax.accessibility.AccessibleRole
import javax.swing.AbstractButton
import javax.swing.DefaultButtonModel
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.accessibility.Accessible

/**
 * A button that shows the value of a cell of the app link overview table as a label.
 */
@UiThread
internal class AppLinkTableCellButton(
  table: AppLinkOverviewTable,
  value: Any?,
  isSelected: Boolean,
  hasFocus: Boolean
) : AbstractButton(), Accessible, Disposable {
  /**
   * Returned from getAccessibleContext, so screen readers see the custom role, name and
   * description.
   */
  private val buttonAccessibleContext = AppLinkTableCellButtonAccessibleContext()
  private val label: JBLabel

  init {
    label = JBLabel(value?.toString() ?: "")
    // Registered under the table so that the message bus connection below, bound to this button,
    // closes when the table is disposed.
    Disposer.register(table, this)
    setModel(DefaultButtonModel())
    layout = GridBagLayout()
    add(label, UiUtils.createConstraintsForExpander())
    // Reapplies colours and borders after a theme or settings change, using the isSelected and
    // hasFocus captured when the button was built.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(UISettingsListener.TOPIC, UISettingsListener { updateAppearance(isSelected, hasFocus) }
      )
    updateAppearance(isSelected, hasFocus)
  }

  private fun updateAppearance(isSelected: Boolean, hasFocus: Boolean) {
    label.foreground = UIManager.getColor(if (isSelected) "Table.selectionForeground" else "Table.foreground")
    label.background = UIManager.getColor(if (isSelected) "Table.selectionBackground" else "Table.background")
    label.isOpaque = true
    // Picks one of three borders: focused and selected, focused only, or no focus.
    label.border = UIManager.getBorder(if (hasFocus && isSelected) "Table.focusSelectedCellHighlightBorder" else if (hasFocus) "Table.focusCellHighlightBorder" else "Table.cellNoFocusBorder")
    border = JBUI.Borders.empty()
    horizontalAlignment = SwingConstants.LEFT
  }

  override fun getText(): String {
    // The text lives only in the label, and the button's own text is never used.
    return label.text
  }

  override fun setText(text: String?) {
    label.text = text
  }

  override fun getAccessibleContext(): AccessibleContext {
    return buttonAccessibleContext
  }

  override fun dispose() {
    // Nothing to do
  }

  private inner class AppLinkTableCellButtonAccessibleContext : AbstractButton.AccessibleAbstractButton() {
    override fun getAccessibleRole(): AccessibleRole {
      return AccessibleRole.PUSH_BUTTON
    }

    override fun getAccessibleName(): String {
      // Reads the button's text, which is the label's current text.
      return text
    }

    override fun getAccessibleDescription(): String {
      return UrlAssistantBundle.message("overview.space.to.view.link.details")
    }

    override fun getAccessibleChildrenCount(): Int {
      return 0
    }
  }
}
