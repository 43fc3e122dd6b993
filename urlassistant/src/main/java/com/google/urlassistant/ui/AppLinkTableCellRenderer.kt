package com.google.urlassistant.ui

import com.android.annotations.concurrency.UiThread
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.DefaultTableCellRenderer

/**
 * Renders a cell of a link table; in [AppLinkOverviewTable] each cell is an
 * [AppLinkTableCellButton] so screen readers treat it as a button. A missing value shows as "".
 */
@UiThread
class AppLinkTableCellRenderer : DefaultTableCellRenderer() {
  override fun getTableCellRendererComponent(
    table: JTable,
    value: Any?,
    isSelected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int,
  ): Component =
    if (table is AppLinkOverviewTable) {
      AppLinkTableCellButton(table, value, isSelected, hasFocus)
    } else {
      super.getTableCellRendererComponent(table, value ?: "", isSelected, hasFocus, row, column)
    }
}
