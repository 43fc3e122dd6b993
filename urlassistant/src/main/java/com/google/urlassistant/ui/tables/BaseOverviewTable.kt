package com.google.urlassistant.ui.tables

import com.android.annotations.concurrency.UiThread
import com.intellij.ui.table.JBTable
import java.awt.Cursor
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.table.TableModel

/**
 * An overview table whose rows open a page: a click on the action column, a double click on a
 * row, or Enter or Space on the selected row calls [performAction].
 */
@UiThread
abstract class BaseOverviewTable(tableModel: TableModel) : JBTable(tableModel) {
  /** Model index of the column that holds each row's action. */
  abstract val actionColumnIndex: Int

  abstract fun performAction(row: Int)

  private fun isActionColumnAt(e: MouseEvent): Boolean {
    val column = columnAtPoint(e.point)
    return column != -1 && convertColumnIndexToModel(column) == actionColumnIndex
  }

  init {
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        val row = rowAtPoint(e.point)
        if (row != -1 && (e.clickCount >= 2 || isActionColumnAt(e))) {
          performAction(row)
        }
      }
    })
    addMouseMotionListener(object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) {
        cursor =
          if (rowAtPoint(e.point) != -1 && isActionColumnAt(e)) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
          else Cursor.getDefaultCursor()
      }
    })
    addKeyListener(object : KeyAdapter() {
      override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
          // Consumed so the table does not also move the selection.
          e.consume()
          performAction(selectedRow)
        }
      }
    })
  }
}
