package com.google.urlassistant.ui.tables

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBLabel
import java.awt.Component
import javax.swing.JTable
import javax.swing.UIManager
import javax.swing.table.TableCellRenderer

/** Renders a row's action cell as an arrow that opens the row's details. */
@UiThread
internal class ArrowButtonCellRenderer : TableCellRenderer {
  private val label =
    JBLabel(AllIcons.General.ArrowRight).apply {
      isOpaque = true
      getAccessibleContext().accessibleDescription = UrlAssistantBundle.message("overview.space.to.view.link.details")
    }

  override fun getTableCellRendererComponent(
    table: JTable,
    value: Any?,
    isSelected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int,
  ): Component {
    label.background = if (isSelected) table.selectionBackground else table.background
    label.border = UIManager.getBorder(if (hasFocus) "Table.focusCellHighlightBorder" else "Table.cellNoFocusBorder")
    return label
  }
}
