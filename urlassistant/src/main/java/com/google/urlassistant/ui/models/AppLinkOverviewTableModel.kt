/*
 * Supplies a Swing table with one row per LinkInfo and eight columns whose positions are fixed by
 * the companion index constants. Each column has an AppLinksTableColumnOption in columnOptions.
 * Assigning an option's selected flag runs onColumnSelectionChange, which passes the option to
 * every registered ColumnSelectionListener. Replacing linkInfos stores the list at once but defers
 * the data-changed event to a later UI-thread run. getValueAt and getColumnClass turn a model
 * column index into a LinkInfo field and its class, and the last column carries the whole LinkInfo
 * and is left out of the selectable options.
 */
package com.google.urlassistant.ui.models

import com.android.annotations.concurrency.UiThread
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import javax.swing.table.AbstractTableModel

/** TableModel that accepts a list of LinkInfos and displays the data in a table. */
@UiThread
class AppLinkOverviewTableModel(linkInfos: List<LinkInfo>, project: Project) :
  BaseOverviewTableModel() {
  var linkInfos: List<LinkInfo> = linkInfos
    set(value) {
      field = value
      // Notify the table listeners later on the UI thread.
      ApplicationManager.getApplication().invokeLater(::fireTableDataChanged)
    }

  /**
   * Declared before columnOptions so the list already exists when each option's init block calls
   * back; it is still empty then, so no listener hears the initial selections.
   */
  private val columnSelectionListeners: MutableList<ColumnSelectionListener> = mutableListOf()

  /**
   * Entries must stay in the order of the index constants, since getColumnName reads this list by
   * model index and selectableColumnOptions filters by list position.
   */
  val columnOptions: List<AppLinksTableColumnOption> =
    listOf(
      AppLinksTableColumnOption(
        name = UrlAssistantBundle.message("overview.column.scheme"),
        modelIndex = SCHEME_MODEL_COLUMN_INDEX,
        selected = true,
        callback = ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        name = UrlAssistantBundle.message("overview.column.host"),
        modelIndex = HOST_MODEL_COLUMN_INDEX,
        selected = true,
        callback = ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        name = UrlAssistantBundle.message("overview.column.path"),
        modelIndex = PATH_MODEL_COLUMN_INDEX,
        selected = true,
        callback = ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        name = UrlAssistantBundle.message("overview.column.activity.name"),
        modelIndex = ACTIVITY_MODEL_COLUMN_INDEX,
        selected = false,
        callback = ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        name = UrlAssistantBundle.message("overview.column.app.check.failures"),
        modelIndex = APP_CHECKS_FAILED_MODEL_COLUMN_INDEX,
        selected = true,
        callback = ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        name = UrlAssistantBundle.message("overview.column.web.check.failures"),
        modelIndex = WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX,
        // Selected only when web check results may be fetched.
        selected = DalApisConsentStore.getInstance(project).canGetResults,
        callback = ::onColumnSelectionChange,
      ),
      AppLinksTableColumnOption(
        name = UrlAssistantBundle.message("overview.column.links.with.same.domain"),
        modelIndex = LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX,
        selected = false,
        callback = ::onColumnSelectionChange,
      ),
      // Column for the arrow to expand the row.
      AppLinksTableColumnOption(
        name = "",
        modelIndex = ARROW_BUTTON_INDEX,
        // Always shown.
        selected = true,
        callback = {},
      ),
    )

  /**
   * Drops the entry at position 7, leaving seven columns a user can toggle; this works only
   * because the arrow option sits at the position equal to its constant.
   */
  override val selectableColumnOptions: List<AppLinksTableColumnOption> =
    columnOptions.filterIndexed { index, _ -> index != ARROW_BUTTON_INDEX }

  /**
   * Listeners only hear changes made after they are added; adding the same listener twice makes it
   * notified twice.
   */
  override fun addColumnSelectionListener(l: ColumnSelectionListener) {
    columnSelectionListeners.add(l)
  }

  private fun onColumnSelectionChange(column: AppLinksTableColumnOption) {
    columnSelectionListeners.forEach { it.onSelectionChange(column) }
  }

  override fun getRowCount(): Int = linkInfos.size

  override fun getColumnCount(): Int = columnOptions.size

  override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
    // Rows outside the current list give null instead of throwing, which covers the table asking
    // with an old row count before the deferred change event runs.
    val link = linkInfos.getOrNull(rowIndex) ?: return null
    return when (columnIndex) {
      SCHEME_MODEL_COLUMN_INDEX -> link.singleLinkDataTagConfig.scheme
      HOST_MODEL_COLUMN_INDEX -> link.singleLinkDataTagConfig.rawHost
      PATH_MODEL_COLUMN_INDEX -> link.singleLinkDataTagConfig.rawPath
      ACTIVITY_MODEL_COLUMN_INDEX -> link.activityConfig.activityName
      APP_CHECKS_FAILED_MODEL_COLUMN_INDEX -> link.appCheckSummary.totalFailedIntentFilterChecks
      // Null when the link has no web check summary, and on the next line when it has no web
      // association data.
      WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX -> link.webCheckSummary?.totalFailedWebAssociationChecks
      LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX -> link.webAssociationMeta?.totalAffectedAppLinks
      ARROW_BUTTON_INDEX -> link
      else -> throw AssertionError(columnIndex)
    }
  }

  override fun getColumnName(modelColumnIndex: Int): String =
    columnOptions[modelColumnIndex].name

  /**
   * Text columns report String, count columns the primitive int type, and the arrow column
   * LinkInfo, matching what getValueAt returns for each.
   */
  override fun getColumnClass(modelColumnIndex: Int) =
    when (modelColumnIndex) {
      SCHEME_MODEL_COLUMN_INDEX,
      HOST_MODEL_COLUMN_INDEX,
      PATH_MODEL_COLUMN_INDEX,
      ACTIVITY_MODEL_COLUMN_INDEX -> String::class.java
      APP_CHECKS_FAILED_MODEL_COLUMN_INDEX,
      WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX,
      LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX -> Integer.TYPE
      ARROW_BUTTON_INDEX -> LinkInfo::class.java
      else -> throw AssertionError(modelColumnIndex)
    }

  class AppLinksTableColumnOption(
    override val name: String,
    override val modelIndex: Int,
    selected: Boolean,
    private val callback: (AppLinksTableColumnOption) -> Unit,
  ) : BaseTableColumnOption {
    /**
     * Starts false; every assignment, even of an unchanged value, calls the callback.
     */
    override var selected: Boolean = false
      set(value) {
        field = value
        callback(this)
      }

    init {
      // Goes through the setter so the callback also sees the initial selection.
      this.selected = selected
    }
  }

  /**
   * Each index is the previous plus one, giving 0 for scheme through 7 for the arrow; a new column
   * needs a constant here, a matching position in columnOptions and branches in getValueAt and
   * getColumnClass.
   */
  companion object {
    const val SCHEME_MODEL_COLUMN_INDEX = 0
    const val HOST_MODEL_COLUMN_INDEX = SCHEME_MODEL_COLUMN_INDEX + 1
    const val PATH_MODEL_COLUMN_INDEX = HOST_MODEL_COLUMN_INDEX + 1
    const val ACTIVITY_MODEL_COLUMN_INDEX = PATH_MODEL_COLUMN_INDEX + 1
    const val APP_CHECKS_FAILED_MODEL_COLUMN_INDEX = ACTIVITY_MODEL_COLUMN_INDEX + 1
    const val WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX = APP_CHECKS_FAILED_MODEL_COLUMN_INDEX + 1
    const val LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX = WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX + 1
    const val ARROW_BUTTON_INDEX = LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX + 1
  }
}
