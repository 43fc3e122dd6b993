package com.google.urlassistant.ui.models

import com.google.urlassistant.datalayer.DataLayerAccessor
import com.google.urlassistant.datalayer.feature.listlinks.SortableAttribute
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.table.AbstractTableModel

/**
 * Model behind an overview table: its rows, paging, sorting and the state of the overview's
 * buttons. Disposed with [parentDisposable].
 */
abstract class BaseOverviewModel(project: Project, parentDisposable: Disposable) : Disposable {
  protected val dataAccessor: DataLayerAccessor = project.getService(DataLayerAccessor::class.java)

  /** Listeners may be added on the UI thread while a load on a worker thread walks the list. */
  protected val loadingCompletionListeners: MutableList<LoadingCompletionListener> = CopyOnWriteArrayList()

  abstract val tableModel: BaseOverviewTableModel

  abstract val hasNextPage: Boolean

  abstract fun loadNextPage()

  /** Null when the rows are not sorted by a column. */
  abstract val sortInfo: SortInfo?

  abstract val columnIdxToSortableAttribute: Map<Int, SortableAttribute>

  abstract var fixAllWebIssuesTooltip: String

  abstract val isFixAllWebIssuesButtonVisible: Boolean

  abstract fun onSortChange(columnIndex: Int)

  /** Calls [l] after each sort change; a model that cannot be sorted never calls it. */
  open fun addSortListener(l: () -> Unit) {}

  /** Calls [l] after each completed load until [parentDisposable] is disposed. */
  fun addLoadingCompletionListener(parentDisposable: Disposable, l: LoadingCompletionListener) {
    loadingCompletionListeners.add(l)
    Disposer.register(parentDisposable) { loadingCompletionListeners.remove(l) }
  }

  init {
    Disposer.register(parentDisposable, this)
  }

  override fun dispose() {}
}

/** Table model of an overview: columns the user may show or hide. */
abstract class BaseOverviewTableModel : AbstractTableModel() {
  /** The columns the user may show or hide. */
  abstract val selectableColumnOptions: List<BaseTableColumnOption>

  abstract fun addColumnSelectionListener(l: ColumnSelectionListener)
}

/** A table column that the user may show or hide. */
interface BaseTableColumnOption {
  val name: String
  val modelIndex: Int
  var selected: Boolean
}
