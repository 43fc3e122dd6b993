/*
 * Serves a two-column table of URLs and the number of project links matching each, backed by a
 * list that setMissingUrls replaces as a whole. The column options double as the column list:
 * getColumnCount and getColumnName read them by position, so each option's modelIndex must equal
 * its list position. Setting an option's selected flag notifies every listener added through
 * addColumnSelectionListener.
 */
package com.google.urlassistant.ui.models

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.datalayer.feature.listurls.UrlInfo
import com.google.urlassistant.util.UrlAssistantBundle

/** One row per URL: the URL and the number of the project's links that match it. */
@UiThread
class MissingUrlOverviewTableModel(private var urls: List<UrlInfo>) : BaseOverviewTableModel() {
  private val columnSelectionListeners = mutableListOf<ColumnSelectionListener>()

  override val selectableColumnOptions: List<BaseTableColumnOption> =
    listOf(
      MissingUrlColumnOption(UrlAssistantBundle.message("missing.url.column.url"), URL_COLUMN_INDEX),
      MissingUrlColumnOption(UrlAssistantBundle.message("missing.url.column.links"), LINKS_COLUMN_INDEX),
    )

  override fun addColumnSelectionListener(l: ColumnSelectionListener) {
    columnSelectionListeners.add(l)
  }

  /** Replaces the rows; called on the UI thread. */
  fun setMissingUrls(urls: List<UrlInfo>) {
    this.urls = urls
    fireTableDataChanged()
  }

  override fun getRowCount(): Int = urls.size

  override fun getColumnCount(): Int = selectableColumnOptions.size

  override fun getColumnName(column: Int): String = selectableColumnOptions[column].name

  /**
   * Only LINKS_COLUMN_INDEX is numeric; every other index, valid or not, is reported as a String
   * column.
   */
  override fun getColumnClass(column: Int): Class<*> =
    if (column == LINKS_COLUMN_INDEX) Integer.TYPE else String::class.java

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
    // A row index past the end yields null instead of throwing.
    val urlInfo = urls.getOrNull(rowIndex) ?: return null
    // For example, column 1 gives the size of matchedLinks, while column 0 or any other index
    // gives the URL.
    return if (columnIndex == LINKS_COLUMN_INDEX) urlInfo.matchedLinks.size else urlInfo.url
  }

  private inner class MissingUrlColumnOption(override val name: String, override val modelIndex: Int) :
    BaseTableColumnOption {
    /**
     * Options start selected; the initializer bypasses the setter, so no listener is told at
     * construction.
     */
    override var selected: Boolean = true
      set(value) {
        field = value
        // Fires on every assignment, even when the value is unchanged.
        columnSelectionListeners.forEach { it.onSelectionChange(this) }
      }
  }

  companion object {
    const val URL_COLUMN_INDEX = 0
    const val LINKS_COLUMN_INDEX = 1
  }
}
