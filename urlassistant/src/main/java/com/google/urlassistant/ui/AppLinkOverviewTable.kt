/*
 * Shows the listed app links in a table whose sorting, column visibility and navigation are driven
 * by outside models. A click on the header, or Enter/Space while the header has focus, sends the
 * model column index to overviewModel. That model holds the sort state, which HeaderCellRenderer
 * draws. Double-clicking a row, or pressing Enter/Space on the selected row, opens that link's
 * detail view in the side panel. Column options toggled in the table model hide or restore
 * TableColumns, and hiddenColumns keeps the removed ones so they can be put back in place.
 */
package com.google.urlassistant.ui

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.ui.models.AppLinkDetailModel
import com.google.urlassistant.ui.models.AppLinkOverviewModel
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel
import com.google.urlassistant.ui.tables.AppLinkTableExpandableItemsHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ExpandableItemsHandler
import com.intellij.ui.TableCell
import com.intellij.ui.table.JBTable
import java.awt.Cursor
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.LinkedHashMap
import javax.swing.table.TableColumn

/**
 * Table containing the listed app links.
 */
@UiThread
class AppLinkOverviewTable(private val project: Project,
                           private val overviewModel: AppLinkOverviewModel,
                           private val model: AppLinkOverviewTableModel,
                           private val sidePanelParent: UrlAssistantSidePanel,
                           private val appLinkOverviewParent: AppLinkOverview) : JBTable(model), Disposable {

  /**
   * Removed columns keyed by model index, so a restored column can be found again and its view
   * position worked out.
   */
  private val hiddenColumns = LinkedHashMap<Int, TableColumn>()
  private val headerCellRenderer: HeaderCellRenderer

  init {
    // Built while tableHeader.defaultRenderer is still the stock one, which HeaderCellRenderer
    // captures and wraps.
    headerCellRenderer = HeaderCellRenderer(tableHeader, overviewModel)

    // Ties this table's disposal to the overview's disposal, so dispose runs when the parent goes
    // away.
    Disposer.register(appLinkOverviewParent, this)

    tableHeader.reorderingAllowed = false
    tableHeader.defaultRenderer = headerCellRenderer

    // Rows are not sorted by Swing; sorting goes through overviewModel.onSortChange instead.
    rowSorter = null
    tableHeader.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        super.mouseClicked(e)
        // View and model indices differ once columns are hidden or moved, so the model index is
        // what gets reported.
        overviewModel.onSortChange(convertColumnIndexToModel(columnAtPoint(e.point)))
      }
    })
    tableHeader.addKeyListener(object : KeyListener {
      override fun keyTyped(e: KeyEvent) {
      }

      override fun keyPressed(e: KeyEvent) {
      }

      override fun keyReleased(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
          overviewModel.onSortChange(convertColumnIndexToModel(selectedColumn))
        }
      }
    })

    setDefaultRenderer(String::class.java, AppLinkTableCellRenderer())
    setDefaultRenderer(Int::class.java, AppLinkTableCellRenderer())
    setupEasyFocusTraversing()
    setExpandableItemsEnabled(true)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount >= 2) {
          val row = rowAtPoint(e.point)
          // rowAtPoint returns -1 for a click below the last row.
          if (row !in 0 until model.linkInfos.size) {
            // The user has not clicked on a row.
            return
          }
          val linkInfo = model.linkInfos[row]
          sidePanelParent.setContent(AppLinkDetail(
              project,
              sidePanelParent,
              AppLinkDetailModel(project, sidePanelParent, linkInfo)))
        }
      }
    })

    addMouseMotionListener(object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) {
        val row = rowAtPoint(e.point)
        cursor = if (row in 0 until model.linkInfos.size) {
          Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        } else {
          Cursor.getDefaultCursor()
        }
      }
    })
    addKeyListener(object : KeyListener {
      override fun keyTyped(e: KeyEvent) {
      }

      override fun keyPressed(e: KeyEvent) {
      }

      override fun keyReleased(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
          val row = selectedRow
          // selectedRow is -1 when nothing is selected, and the list lookup then throws the
          // exception caught below.
          try {
            val linkInfo = model.linkInfos[row]
            sidePanelParent.setContent(AppLinkDetail(
                project,
                sidePanelParent,
                AppLinkDetailModel(project, sidePanelParent, linkInfo)))
          }
          catch (ignored: IndexOutOfBoundsException) {
            // The selected row is not valid.
          }
        }
      }
    })

    // Columns whose options start unselected are removed before the table is first shown.
    model.columnOptions.forEach {
      if (!it.selected) {
        hideColumn(it)
      }
    }

    model.addColumnSelectionListener { column -> onColumnSelection(column as AppLinkOverviewTableModel.AppLinksTableColumnOption) }
  }

  private fun onColumnSelection(column: AppLinkOverviewTableModel.AppLinksTableColumnOption) {
    if (column.selected) {
      val addingColumn = hiddenColumns[column.modelIndex]
      if (addingColumn != null) {
        hiddenColumns.remove(addingColumn.modelIndex)
        addColumn(addingColumn)
        // addColumn puts the column at the end of the view. Each hidden column with a lower model
        // index lowers the target by one. Example: with 5 columns and {1, 3} hidden, showing 3
        // leaves {1} hidden and the view as 0,2,4,3. The target is 3 - 1 = 2, so moving from view
        // index 5 - 1 - 1 = 3 to 2 gives 0,2,3,4.
        var correctPosition = addingColumn.modelIndex
        // Correct the target position based on the currently hidden columns.
        for (i in 0 until addingColumn.modelIndex) {
          if (hiddenColumns.containsKey(i)) {
            correctPosition--
          }
        }
        moveColumn(model.columnCount - hiddenColumns.size - 1, correctPosition)
      }
    }
    else {
      hideColumn(column)
    }
  }

  private fun hideColumn(column: AppLinkOverviewTableModel.AppLinksTableColumnOption) {
    val columnToHide = getColumn(column.name) ?: return

    // Saved before removal so onColumnSelection can restore this same TableColumn object.
    hiddenColumns[columnToHide.modelIndex] = columnToHide
    removeColumn(columnToHide)
  }

  override fun createExpandableItemsHandler(): ExpandableItemsHandler<TableCell> {
    return AppLinkTableExpandableItemsHandler(this)
  }

  override fun dispose() {
    // Clears the renderers set in init when the table is disposed.
    setDefaultRenderer(String::class.java, null)
    setDefaultRenderer(Int::class.java, null)
  }
}
