/*
 * Renders column header cells through the header's earlier default renderer. For the column that
 * the model reports as sorted, it adds the look-and-feel's ascending or descending sort icon. It
 * also listens for sort changes and repaints the header, so the icon follows the current sort.
 */
package com.google.urlassistant.ui.tables

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.datalayer.feature.listlinks.OrderDirection
import com.google.urlassistant.ui.models.BaseOverviewModel
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.table.JTableHeader
import javax.swing.table.TableCellRenderer

/**
 * [TableCellRenderer] that wraps and decorates the default implementation used for column header cells.
 *
 * Displays a sort direction icon by referring to the associated [BaseOverviewModel].
 */
@UiThread
internal class HeaderCellRenderer(
  private val tableHeader: JTableHeader,
  private val model: BaseOverviewModel
) : TableCellRenderer {

  /**
   * This is read once at construction, so it keeps the earlier renderer even if this instance
   * later becomes the header's default.
   */
  private val defaultHeaderRenderer = tableHeader.defaultRenderer

  init {
    model.addSortListener {
      tableHeader.repaint()
    }
  }

  override fun getTableCellRendererComponent(table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int)
      : Component {

    val component = defaultHeaderRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
    // Only a label can take an icon here, so other components are returned without decoration.
    if (component !is JLabel) {
      return component
    }
    val sortInfo = model.sortInfo
    // The view column is converted to a model index before comparing with sortInfo.columnIndex.
    // For example, after a user drags model column 0 to view position 2, view column 2 maps back
    // to model column 0 and still shows the icon.
    if (sortInfo != null && sortInfo.columnIndex == table.convertColumnIndexToModel(column)) {
      val sortIcon = when (sortInfo.direction) {
        OrderDirection.ASCEND -> UIManager.getIcon("Table.ascendingSortIcon")
        OrderDirection.DESCEND -> UIManager.getIcon("Table.descendingSortIcon")
      }
      component.icon = sortIcon
      component.horizontalTextPosition = SwingConstants.LEADING
    }

    return component
  }
}
