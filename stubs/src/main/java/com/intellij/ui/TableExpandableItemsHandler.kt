// Stand-in for the host IDE's API: while the pointer is over a table cell whose content is cut off, the
// table's tool tip shows the cell's whole text.
package com.intellij.ui

import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.text.JTextComponent

open class TableExpandableItemsHandler(protected val table: JTable) : ExpandableItemsHandler<TableCell> {
  private var enabled = true
  private var expanded: TableCell? = null

  init {
    val mouse = object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = update(e.point)

      override fun mouseExited(e: MouseEvent) = update(null)
    }
    table.addMouseListener(mouse)
    table.addMouseMotionListener(mouse)
  }

  override fun setEnabled(enabled: Boolean) {
    this.enabled = enabled
    if (!enabled) update(null)
  }

  override fun isEnabled(): Boolean = enabled

  override fun getExpandedItems(): Collection<TableCell> = listOfNotNull(expanded)

  private fun update(point: Point?) {
    val cell = point?.takeIf { enabled }?.let { TableCell(table.rowAtPoint(it), table.columnAtPoint(it)) }
    val text = cell?.takeIf { it.row >= 0 && it.column >= 0 }?.let { fullTextIfCutOff(it) }
    expanded = if (text != null) cell else null
    if (table.toolTipText != text) table.toolTipText = text
  }

  private fun fullTextIfCutOff(cell: TableCell): String? {
    val renderer = table.prepareRenderer(table.getCellRenderer(cell.row, cell.column), cell.row, cell.column)
    if (renderer.preferredSize.width <= table.getCellRect(cell.row, cell.column, false).width) return null
    return when (renderer) {
      is JLabel -> renderer.text
      is JTextComponent -> renderer.text
      else -> table.getValueAt(cell.row, cell.column)?.toString()
    }?.takeIf { it.isNotBlank() }
  }
}
