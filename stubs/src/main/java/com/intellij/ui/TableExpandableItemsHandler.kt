// Stand-in for the host IDE's API: while the pointer is over a table cell whose content is cut off, the
// table's tool tip shows the cell's whole text.
package com.intellij.ui

import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.text.JTextComponent

/**
 * Puts the cut-off cell's full text in the table's tool tip, whereas the IDE's handler paints the
 * whole cell in a popup over it.
 */
open class TableExpandableItemsHandler(private val table: JTable) : ExpandableItemsHandler<TableCell> {
  private var enabled = true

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

  private fun update(point: Point?) {
    val row = point?.let { table.rowAtPoint(it) } ?: -1
    val column = point?.let { table.columnAtPoint(it) } ?: -1
    val text = if (enabled && row >= 0 && column >= 0) fullTextIfCutOff(row, column) else null
    if (table.toolTipText != text) table.toolTipText = text
  }

  private fun fullTextIfCutOff(row: Int, column: Int): String? {
    val renderer = table.prepareRenderer(table.getCellRenderer(row, column), row, column)
    if (renderer.preferredSize.width <= table.getCellRect(row, column, false).width) return null
    return when (renderer) {
      is JLabel -> renderer.text
      is JTextComponent -> renderer.text
      else -> table.getValueAt(row, column)?.toString()
    }?.takeIf { it.isNotBlank() }
  }
}
