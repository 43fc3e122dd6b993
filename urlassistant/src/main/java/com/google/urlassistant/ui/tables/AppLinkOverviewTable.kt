/*
 * Shows link infos in a table whose columns can be hidden and shown again, and whose header clicks
 * or key presses ask the overview model to change the sort. On construction, the table registers
 * for disposal with its parent overview and installs renderers. It hides every column option that
 * is not selected, then listens for later option changes. Hidden columns are stored in
 * hiddenColumns, which both hideColumn and onColumnSelection read and change. performAction
 * replaces the side panel content with a detail page for the chosen link.
 */
package com.google.urlassistant.ui.tables

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo
import com.google.urlassistant.ui.AppLinkDetail
import com.google.urlassistant.ui.AppLinkTableCellRenderer
import com.google.urlassistant.ui.UrlAssistantSidePanel
import com.google.urlassistant.ui.models.AppLinkDetailModel
import com.google.urlassistant.ui.models.AppLinkOverviewModel
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel.Companion.ARROW_BUTTON_INDEX
import com.google.urlassistant.ui.models.BaseTableColumnOption
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.ExpandableItemsHandler
import com.intellij.ui.TableCell
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.table.TableColumn

/**
 * Concrete [BaseOverviewTable] that configures properties for displaying [LinkInfo]s.
 */
@UiThread
class AppLinkOverviewTable(
  private val project: Project,
  private val overviewModel: AppLinkOverviewModel,
  private val model: AppLinkOverviewTableModel,
  private val sidePanelParent: UrlAssistantSidePanel,
  private val appLinkOverviewParent: AppLinkOverview
) : BaseOverviewTable(model), Disposable {

  /**
   * Keyed by model index; an insertion-ordered map that keeps the removed TableColumn objects so a
   * shown-again column reuses the same object.
   */
  private val hiddenColumns = linkedMapOf<Int, TableColumn>()
  private val headerCellRenderer: HeaderCellRenderer

  override val actionColumnIndex: Int

  init {
    headerCellRenderer = HeaderCellRenderer(tableHeader, overviewModel)
    Disposer.register(appLinkOverviewParent, this)
    tableHeader.reorderingAllowed = false
    tableHeader.defaultRenderer = headerCellRenderer

    // With no sorter, view rows equal model rows, which performAction relies on; sorting goes
    // through overviewModel instead.
    rowSorter = null
    tableHeader.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        super.mouseClicked(e)
        // The view index is converted to a model index, so a hidden column does not shift which
        // column gets sorted; -1 stays -1.
        val columnIndex = convertColumnIndexToModel(columnAtPoint(e.point))
        when (columnIndex) {
          // No column under the pointer, or the actions column
          -1, ARROW_BUTTON_INDEX -> return
          else -> overviewModel.onSortChange(columnIndex)
        }
      }
    })

    tableHeader.addKeyListener(object : KeyListener {
      override fun keyTyped(e: KeyEvent) {}
      override fun keyPressed(e: KeyEvent) {}
      override fun keyReleased(e: KeyEvent) {
        // The table's selected view column, converted to its model index.
        val selectedColumn = convertColumnIndexToModel(selectedColumn)
        // Actions column or no selected column
        if (selectedColumn == ARROW_BUTTON_INDEX || selectedColumn == -1) {
          return
        }
        if (e.keyCode == KeyEvent.VK_ENTER || e.keyCode == KeyEvent.VK_SPACE) {
          overviewModel.onSortChange(selectedColumn)
        }
      }
    })

    setDefaultRenderer(String::class.java, AppLinkTableCellRenderer())
    setDefaultRenderer(Int::class.javaPrimitiveType, AppLinkTableCellRenderer())
    setDefaultRenderer(LinkInfo::class.java, ArrowButtonCellRenderer())

    setupEasyFocusTraversing()
    isExpandableItemsEnabled = true
    // Columns are hidden before the listener is added, so this first pass does not reach
    // onColumnSelection.
    this.model.columnOptions
      .filterNot(BaseTableColumnOption::selected)
      .forEach(::hideColumn)
    this.model.addColumnSelectionListener(::onColumnSelection)
    actionColumnIndex = ARROW_BUTTON_INDEX
  }

  override fun performAction(row: Int) {
    // Ignores rows outside the list, such as -1 from selectedRow when no row is selected.
    if (row !in (0 until model.linkInfos.size)) {
      return
    }
    sidePanelParent.setContent(AppLinkDetail(project, sidePanelParent,
                                             AppLinkDetailModel(project, sidePanelParent, model.linkInfos[row])))
  }

  private fun onColumnSelection(column: BaseTableColumnOption) {
    if (column.selected) {
      val hiddenColumn = hiddenColumns[column.modelIndex] ?: return
      // Column is being re-displayed
      hiddenColumns.remove(hiddenColumn.modelIndex)
      // addColumn appends at the end of the view.
      addColumn(hiddenColumn)
      // Calculate target position of re-displayed column based on the number of still hidden columns
      // left on the left side of the to-be-moved column
      val numberOfHiddenColumnsToTheLeft = IntRange(0, hiddenColumn.modelIndex - 1).count(hiddenColumns::containsKey)
      moveColumn(model.columnCount - hiddenColumns.size - 1, hiddenColumn.modelIndex - numberOfHiddenColumnsToTheLeft)
    }
    else {
      hideColumn(column)
    }
  }

  private fun hideColumn(column: BaseTableColumnOption) {
    // Matches on the identifier equal to the option name; a column already hidden is not found, so
    // a repeated hide does nothing.
    val columnToHide = columnModel.columns.toList().firstOrNull { it.identifier == column.name } ?: return
    // Remember the removed column so it can be re-displayed later
    hiddenColumns.put(columnToHide.modelIndex, columnToHide)
    removeColumn(columnToHide)
  }

  override fun createExpandableItemsHandler(): ExpandableItemsHandler<TableCell> =
    AppLinkTableExpandableItemsHandler(this)

  /**
   * Runs when the parent overview is disposed; it clears the String and primitive Int renderers
   * set in init.
   */
  override fun dispose() {
    setDefaultRenderer(String::class.java, null)
    setDefaultRenderer(Int::class.javaPrimitiveType, null)
  }
}
