package com.google.urlassistant.ui.models

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo
import com.google.urlassistant.util.UrlAssistantBundle.message
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import javax.swing.table.AbstractTableModel

/**
 * [AbstractTableModel] showing one [LinkInfo] per row.
 *
 * @constructor Creates [AppLinkOverviewTableModel].
 * @property linkInfos [LinkInfo]s to display in the table.
 */
@UiThread
class AppLinkOverviewTableModel(linkInfos: List<LinkInfo>, project: Project) : AbstractTableModel() {
  /** [AppLinksTableColumnOption] for checking if a column should be shown. */
  class AppLinksTableColumnOption(
    val name: String,
    val modelIndex: Int,
    selected: Boolean,
    private val callback: (AppLinksTableColumnOption) -> Unit,
  ) {
    // Notifies the callback on every assignment, including the initial one.
    var selected: Boolean = false
      set(value) {
        // The field is written before the callback runs, so listeners read the new value from the
        // option they receive.
        field = value
        callback.invoke(this)
      }

    /**
     * Goes through the setter, so each option reports its initial state to the callback while it
     * is being constructed.
     */
    init {
      this.selected = selected
    }
  }

  /** [AppLinksTableColumnOption]s for showing and hiding table columns. */
  val columnOptions: List<AppLinksTableColumnOption>

  var linkInfos: List<LinkInfo> = linkInfos
    set(value) {
      field = value
      // The list changes at once, but the change event is queued for the event thread, so the
      // table may query the new list before it repaints.
      ApplicationManager.getApplication().invokeLater(::fireTableDataChanged)
    }

  private val columnSelectionListeners: MutableList<ColumnSelectionListener> = mutableListOf()

  fun addColumnSelectionListener(l: ColumnSelectionListener) {
    columnSelectionListeners.add(l)
  }

  private fun onColumnSelectionChange(column: AppLinksTableColumnOption) {
    columnSelectionListeners.forEach { l -> l.onSelectionChange(column) }
  }

  /**
   * Must stay after columnSelectionListeners is initialized, because each option calls
   * onColumnSelectionChange from its constructor. The list is still empty then, so initial states
   * notify nobody.
   */
  init {
    // Ordered by model index 0 to 6, since getColumnName looks options up by position. The web
    // check column starts shown only when consent is stored for the project.
    columnOptions = listOf(
      AppLinksTableColumnOption(
        message("overview.column.scheme"),
        SCHEME_MODEL_COLUMN_INDEX,
        true,
        ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        message("overview.column.host"),
        HOST_MODEL_COLUMN_INDEX,
        true,
        ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        message("overview.column.path"),
        PATH_MODEL_COLUMN_INDEX,
        true,
        ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        message("overview.column.activity.name"),
        ACTIVITY_MODEL_COLUMN_INDEX,
        false,
        ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        message("overview.column.app.check.failures"),
        APP_CHECKS_FAILED_MODEL_COLUMN_INDEX,
        true,
        ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        message("overview.column.web.check.failures"),
        WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX,
        DalApisConsentStore.getInstance(project).isConsented,
        ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        message("overview.column.links.with.same.domain"),
        LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX,
        false,
        ::onColumnSelectionChange,
      ),
    )
  }

  private fun LinkInfo.getColumnValue(columnIndex: Int): Any? {
    return when (columnIndex) {
      SCHEME_MODEL_COLUMN_INDEX -> singleLinkDataTagConfig.scheme
      HOST_MODEL_COLUMN_INDEX -> singleLinkDataTagConfig.rawHost
      PATH_MODEL_COLUMN_INDEX -> singleLinkDataTagConfig.rawPath
      ACTIVITY_MODEL_COLUMN_INDEX -> activityConfig.activityName
      APP_CHECKS_FAILED_MODEL_COLUMN_INDEX -> appCheckSummary.totalFailedIntentFilterChecks
      // Both web-related columns yield null when that data is absent.
      WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX -> webCheckSummary?.totalFailedWebAssociationChecks
      LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX -> webAssociationMeta?.totalAffectedAppLinks
      else -> throw AssertionError(columnIndex)
    }
  }

  override fun getRowCount(): Int = linkInfos.size

  /**
   * Must match the seven index constants; any other index throws AssertionError.
   */
  override fun getColumnCount(): Int = 7

  /**
   * A row past the end gives null instead of throwing, which covers a list replaced before its
   * queued event fires.
   */
  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? = linkInfos.getOrNull(rowIndex)?.getColumnValue(columnIndex)

  override fun getColumnName(modelColumnIndex: Int): String = columnOptions[modelColumnIndex].name

  override fun getColumnClass(modelColumnIndex: Int): Class<*> {
    return when (modelColumnIndex) {
      SCHEME_MODEL_COLUMN_INDEX,
      HOST_MODEL_COLUMN_INDEX,
      PATH_MODEL_COLUMN_INDEX,
      ACTIVITY_MODEL_COLUMN_INDEX,
      -> String::class.java

      APP_CHECKS_FAILED_MODEL_COLUMN_INDEX,
      WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX,
      LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX,
      -> Int::class.java
      else -> throw AssertionError(modelColumnIndex)
    }
  }

  companion object {
    const val SCHEME_MODEL_COLUMN_INDEX = 0
    const val HOST_MODEL_COLUMN_INDEX = 1
    const val PATH_MODEL_COLUMN_INDEX = 2
    const val ACTIVITY_MODEL_COLUMN_INDEX = 3
    const val APP_CHECKS_FAILED_MODEL_COLUMN_INDEX = 4
    const val WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX = 5
    const val LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX = 6
  }
}
