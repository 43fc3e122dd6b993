package com.google.urlassistant.ui.models

import com.google.urlassistant.datalayer.feature.listlinks.OrderDirection

/** The column (model index) an overview is sorted by, and in which direction. */
data class SortInfo(val columnIndex: Int, val direction: OrderDirection)

/** Told the new sort column and direction each time the overview's sort changes. */
fun interface SortListener {
  fun onSortChange(columnIndex: Int, direction: OrderDirection)
}

/** Told when an overview model has finished loading its rows. */
fun interface LoadingCompletionListener {
  fun onLoadingComplete()
}

/** Told when a table column is selected or deselected for display. */
fun interface ColumnSelectionListener {
  fun onSelectionChange(column: BaseTableColumnOption)
}

/** Told when the state of the overview's "fix website issues" button may have changed. */
fun interface FixAllWebIssuesButtonListener {
  fun onChange()
}
