/*
 * Loads the URL and link lists from the data accessor, merges them into UrlInfo rows, and shows
 * them in a table. A fetch is scheduled once during construction and again each time the manifest
 * listener fires, always on the model's own coroutine scope. Each fetch ends on the EDT, where it
 * replaces urls, refreshes the table model and then tells the loading listeners. Paging and
 * sorting are switched off, so all rows come from a single fetch.
 */
package com.google.urlassistant.ui.models

import com.android.annotations.concurrency.UiThread
import com.android.annotations.concurrency.WorkerThread
import com.android.tools.idea.concurrency.createCoroutineScope
import com.google.urlassistant.AppLinksAssistantManifestListener
import com.google.urlassistant.datalayer.CallSiteId
import com.google.urlassistant.datalayer.feature.listlinks.DEFAULT_LIST_LINKS_ORDER
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.datalayer.feature.listlinks.SortableAttribute
import com.google.urlassistant.proto.ListUrlsRequest
import com.google.urlassistant.datalayer.feature.listurls.UrlInfo
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Overview model for missing URLs, built from the URLs and links listed by the Data Layer and
 * reloaded whenever the manifest changes.
 */
@UiThread
class MissingUrlOverviewModel(project: Project, parent: Disposable) :
  BaseOverviewModel(project, parent) {
  /** The [UrlInfo] entries currently shown in the table. */
  var urls: List<UrlInfo> = listOf()
    private set

  override val tableModel: MissingUrlOverviewTableModel
  override val hasNextPage: Boolean
    get() = false

  /**
   * Nothing to do, since hasNextPage is always false and the whole list arrives in one fetch.
   */
  override fun loadNextPage() {}

  override val sortInfo: SortInfo?
    get() = null

  override val columnIdxToSortableAttribute: Map<Int, SortableAttribute> = mapOf()

  /**
   * Tied to this model's lifetime; cancelling it in dispose also stops fetches started by the
   * manifest listener.
   */
  private val scope = createCoroutineScope(this)

  override var fixAllWebIssuesTooltip: String = ""

  override val isFixAllWebIssuesButtonVisible: Boolean = false

  init {
    launchUrlUpdate()
    AppLinksAssistantManifestListener.getInstance(project).addListener(this) {
      // The callback is moved onto the EDT, so the update is scheduled from the UI thread this
      // class is annotated for.
      scope.launch(Dispatchers.EDT) { launchUrlUpdate() }
    }
    // The table starts from the current urls value; each finished fetch then replaces its rows
    // through setMissingUrls.
    tableModel = MissingUrlOverviewTableModel(urls)
  }

  override fun onSortChange(columnIndex: Int) {}

  override fun dispose() {
    super.dispose()
    // Cancelled after the base disposal, so any running fetch is abandoned before it can write to
    // the table.
    scope.cancel()
  }

  internal fun launchUrlUpdate() {
    dataAccessor.scheduleJob(
      callSite = CallSiteId.MISSING_URL_OVERVIEW_FETCH,
      initialText = UrlAssistantBundle.message("missing.url.overview.loading"),
      scope = scope,
    ) { progressIndicator -> fetchAndProcessUrls(progressIndicator) }
  }

  @WorkerThread
  private suspend fun fetchAndProcessUrls(progressIndicator: ProgressIndicator) {
    // URLs and links are fetched concurrently.
    val (urls, links) = coroutineScope {
      val deferredUrls =
        async {
          dataAccessor
            .listUrls(
              request = ListUrlsRequest.getDefaultInstance(),
              listener = this@MissingUrlOverviewModel,
              progressIndicator = progressIndicator,
            )
            .urlsList
        }

      val deferredLinks =
        async {
          dataAccessor
            .listLinks(
              request = ListLinksRequest(sort = DEFAULT_LIST_LINKS_ORDER),
              listener = this@MissingUrlOverviewModel,
              progressIndicator = progressIndicator,
            )
            .links
        }

      // Both results are awaited inside coroutineScope, so if either request fails, the other is
      // cancelled and the error leaves this method.
      deferredUrls.await() to deferredLinks.await()
    }
    val urlInfos = createUrlInfos(urls, links)

    // The result and the table are updated only on the EDT, so UI readers never see a
    // half-finished update.
    withContext(Dispatchers.EDT) {
      this@MissingUrlOverviewModel.urls = urlInfos
      tableModel.setMissingUrls(urlInfos)
      // Listeners run only after both urls and the table hold the new rows.
      loadingCompletionListeners.forEach { it.onLoadingComplete() }
    }
  }
}
