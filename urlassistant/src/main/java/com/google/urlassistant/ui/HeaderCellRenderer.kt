/*
 * Wraps the table header's original renderer and adds an ascending or descending sort icon to the
 * column the model is sorted by. The model's sort listener repaints the header, so the icon
 * follows each sort change.
 */
package com.google.urlassistant.ui

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.datalayer.feature.listlinks.OrderDirection
import com.google.urlassistant.ui.models.AppLinkOverviewModel
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.table.JTableHeader
import javax.swing.table.TableCellRenderer

/**
 * Renderer for the table header to show the sorting indicator.
 */
@UiThread
class HeaderCellRenderer(
  private val tableHeader: JTableHeader,
  private val model: AppLinkOverviewModel
) : TableCellRenderer {

  /**
   * Taken at construction time, so this must be created before it replaces
   * tableHeader.defaultRenderer, or it would wrap itself.
   */
  private val defaultHeaderRenderer = tableHeader.defaultRenderer

  init {
    model.addSortListener { _, _ -> tableHeader.repaint() }
  }

  override fun getTableCellRendererComponent(
    table: JTable,
    value: Any?,
    isSelected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int
  ): Component {
    val defaultComponent = defaultHeaderRenderer.getTableCellRendererComponent(
      table, value, isSelected, hasFocus, row, column)

    // The icon can only be set on a JLabel, so any other component is returned as it is.
    if (defaultComponent !is JLabel) {
      return defaultComponent
    }

    // model.sort pairs a model column index with a direction. The view column is converted first,
    // because hidden columns shift the view indices.
    if (model.sort.first == table.convertColumnIndexToModel(column)) {
      val indicatorIcon = when (model.sort.second) {
        OrderDirection.ASCEND -> UIManager.getIcon("Table.ascendingSortIcon")

        OrderDirection.DESCEND -> UIManager.getIcon("Table.descendingSortIcon")
      }
      defaultComponent.icon = indicatorIcon
      defaultComponent.horizontalTextPosition = SwingConstants.LEADING
    }

    return defaultComponent
  }
}
