/*
 * Holds a table and a loading indicator in one grid-bag panel inside a scroll pane, loading more
 * rows as the user scrolls down. A column-selection listener hides the table and shows an
 * empty-text panel when no column is selected. A scroll listener shows the loader and asks the
 * model for the next page once the view passes 70% of the scrollable range. The only guard against
 * repeated page requests is whether the loader is in the panel, so setLoaderVisibility(false) has
 * to be called when a page finishes loading, or no further pages are requested.
 */
package com.google.urlassistant.ui.tables

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.ui.UiUtils
import com.google.urlassistant.ui.models.BaseOverviewModel
import com.google.urlassistant.ui.models.BaseTableColumnOption
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * [JBScrollPane] that implements lazy-loading by displaying a loading spinner ([loadingIcon] and loading text
 * [loadingMessage]) at its bottom when scrolled to 70% of its height and loading the next page of the associated
 * [BaseOverviewModel] subsequently.
 */
@UiThread
class BaseTableScrollPane(
  private val table: BaseOverviewTable,
  private val model: BaseOverviewModel,
  loadingMessage: String,
  loadingIcon: JComponent,
  emptyTextMessage: String,
  private val panelForTableAndLoader: JPanel = JPanel(GridBagLayout())
) : JBScrollPane(panelForTableAndLoader) {

  private val verticalInsets = JBUI.insets(5, 0)

  private val loadingIconWithText = JPanel(GridBagLayout()).apply {
    add(loadingIcon)
    // With gridy 1 the label sits below the icon, which takes the default grid row.
    add(JBLabel(loadingMessage), GridBagConstraints().apply { gridy = 1 })
  }
  private val emptyText = JBPanelWithEmptyText().withEmptyText(emptyTextMessage)

  init {
    setOverlappingScrollBar(true)
    horizontalScrollBarPolicy = HORIZONTAL_SCROLLBAR_NEVER
    this.setColumnHeaderView(table.tableHeader)
    this.panelForTableAndLoader.add(table, UiUtils.createConstraintsForExpander())
    model.tableModel.addColumnSelectionListener {
      if (model.tableModel.selectableColumnOptions.none(BaseTableColumnOption::selected)) {
        table.isVisible = false
        // Swing's add first detaches a component from its old parent, so repeated deselect events
        // still leave one empty-text panel.
        this.panelForTableAndLoader.add(emptyText, UiUtils.createConstraintsForExpander())
      }
      else {
        table.isVisible = true
        this.panelForTableAndLoader.remove(emptyText)
      }
    }
    verticalScrollBar.addAdjustmentListener {
      val maxValue = verticalScrollBar.maximum - verticalScrollBar.visibleAmount
      val currentValue = verticalScrollBar.value

      // Example: maximum 1000 and visibleAmount 200 give maxValue 800, and a value of 560 gives
      // 0.7, which triggers loading. When the content fits the viewport, maxValue is 0, which
      // avoids dividing by zero.
      val percent = if (maxValue > 0) {
        currentValue / maxValue.toFloat()
      }
      else {
        0f
      }

      if (maxValue > 0 && percent >= 0.7f && this.model.hasNextPage && !isLoaderVisible()) {
        setLoaderVisibility(true)
        this.model.loadNextPage()
      }
    }
  }

  fun setLoaderVisibility(shouldBeVisible: Boolean) {
    if (shouldBeVisible) {
      panelForTableAndLoader.add(loadingIconWithText, UiUtils.createConstraintsForExpander(1).apply {
        insets = verticalInsets
      })
    }
    else {
      panelForTableAndLoader.remove(loadingIconWithText)
    }
  }

  /**
   * The loader counts as visible only while it is a child of the panel, so the add and remove
   * calls in setLoaderVisibility are the only visibility state.
   */
  private fun isLoaderVisible(): Boolean = loadingIconWithText.parent == panelForTableAndLoader
}
