/*
 * Backs the App Links overview table. It turns the chosen sort column, filter and search text into
 * ListLinksRequest objects and runs them as data layer jobs. Each response's links, paging offset,
 * check times and web-check state are stored together under this object's monitor, pushed into
 * tableModel, and then loading-completion listeners are called on the UI thread. Updates start in
 * init and on filter changes, consent changes, successful syncs and manifest edits, and also from
 * the sort and searchText setters; every new launch through launchLinkUpdateBasedOnListLinks
 * cancels the one before. A separate auto-fix path edits every intent filter in the project's
 * manifests, then lists the links that still have app issues and logs the counts.
 */
package com.google.urlassistant.ui.models

import com.android.annotations.concurrency.UiThread
import com.android.annotations.concurrency.WorkerThread
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.SourceProviders
import com.google.urlassistant.AppLinksAssistantManifestListener
import com.google.urlassistant.SyncService
import com.google.urlassistant.datalayer.CallSiteId
import com.google.urlassistant.datalayer.DataLayerAccessor
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.datalayer.feature.getIntentFilters
import com.google.urlassistant.datalayer.feature.listlinks.DEFAULT_LIST_LINKS_ORDER
import com.google.urlassistant.datalayer.feature.listlinks.LinkFilter
import com.google.urlassistant.datalayer.feature.listlinks.LinkInfo
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.datalayer.feature.listlinks.OrderBy
import com.google.urlassistant.datalayer.feature.listlinks.OrderDirection
import com.google.urlassistant.datalayer.feature.listlinks.SortableAttribute
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckStatus
import com.google.urlassistant.ui.FilterOption
import com.google.urlassistant.ui.FilterValue
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel.Companion.ACTIVITY_MODEL_COLUMN_INDEX
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel.Companion.APP_CHECKS_FAILED_MODEL_COLUMN_INDEX
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel.Companion.HOST_MODEL_COLUMN_INDEX
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel.Companion.LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel.Companion.PATH_MODEL_COLUMN_INDEX
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel.Companion.SCHEME_MODEL_COLUMN_INDEX
import com.google.urlassistant.ui.models.AppLinkOverviewTableModel.Companion.WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX
import com.google.urlassistant.util.IntentFilterFixOutcome
import com.google.urlassistant.util.IntentFilterUtils
import com.google.urlassistant.util.UrlAssistantBundle
import com.google.urlassistant.util.UsageTrackerUtils
import com.google.urlassistant.util.epochMillisToSimpleDateTimeString
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.containers.DisposableWrapperList
import org.jetbrains.android.dom.manifest.Manifest
import org.jetbrains.android.util.AndroidUtils
import javax.swing.DefaultComboBoxModel
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Registered under parentDisposable in init; disposing only sets isDisposed, while the message bus
 * connection and the listeners registered with this as parent are tied to its lifetime.
 */
@UiThread
class AppLinkOverviewModel(
  private val project: Project,
  parentDisposable: Disposable,
) : BaseOverviewModel(project, parentDisposable) {
  private val dalApisConsentStore = project.getService(DalApisConsentStore::class.java)

  /**
   * Only ever reassigned to a whole new list here, never edited in place, so a list already
   * returned by links does not change under its reader.
   */
  private var reassignableLinks = listOf<LinkInfo>()

  val links: List<LinkInfo>
    @Synchronized get() = reassignableLinks

  /**
   * Holds -1 once the response reports no further page; otherwise it is the offset sent when
   * appending a page (clearLinks = false).
   */
  private var nextPageOffset = 0L

  override val hasNextPage
    @Synchronized get() = nextPageOffset != -1L

  /**
   * Zero means the response has never reported an app-check run, which selects the "never run"
   * label below.
   */
  private var lastLinkCheckRuntime = 0L

  val lastLinkCheckRuntimeLabel
    @Synchronized get() =
      if (lastLinkCheckRuntime == 0L) {
        UrlAssistantBundle.message("link.checks.never.run")
      } else {
        UrlAssistantBundle.message(
          "link.checks.last.run",
          epochMillisToSimpleDateTimeString(lastLinkCheckRuntime),
        )
      }

  val runChecksNowLabel: String = UrlAssistantBundle.message("refresh.checks")

  /**
   * Copied from each response's domainsToWebCheckFailureStatus inside the same synchronized block
   * as the links, so it matches the displayed rows.
   */
  var domainsToWebCheckFailures: Map<String, WebCheckStatus> = mapOf()
    @Synchronized get
    @Synchronized set

  var allDomainsFailed: Boolean = false
    @Synchronized get
    @Synchronized set

  /**
   * The setter stores the value under the lock, then posts the listener notification with
   * invokeLater so listeners run on the UI thread and outside this lock; the initial value does
   * not notify anyone.
   */
  override var fixAllWebIssuesTooltip: String =
    UrlAssistantBundle.message("overview.webfix.tooltip.waiting.project.sync")
    @Synchronized
    set(value) {
      field = value
      ApplicationManager.getApplication().invokeLater {
        fixAllWebIssuesButtonListeners.forEach { it.onChange() }
      }
    }
    @Synchronized get

  /**
   * Evaluated on every read, so the button follows consent and the flag without caching.
   */
  override val isFixAllWebIssuesButtonVisible: Boolean
    get() {
      return DalApisConsentStore.getInstance(project).isConsented &&
        StudioFlags.JSON_GENERATION.get()
    }

  /**
   * Checked first inside the read actions that choose the tooltip, so after disposal the sync and
   * consent services are no longer queried.
   */
  var isDisposed: Boolean = false

  private val syncService: SyncService
    get() = project.getService(SyncService::class.java)

  val descriptionText: String
    get() =
      UrlAssistantBundle.message(
        if (dalApisConsentStore.isConsented) {
          "overview.table.description.with.web.checks"
        } else {
          "overview.table.description"
        }
      )

  /**
   * Updates the model's links given the input request.
   *
   * If clearLinks is true, the existing reassignableLinks will be replaced by the results returned
   * by listLinks(); otherwise the results are appended to them.
   */
  @WorkerThread
  private suspend fun updateLinksBasedOnListLinks(
    coroutineScope: CoroutineScope,
    listLinksRequest: ListLinksRequest,
    clearLinks: Boolean = true,
    progressIndicator: ProgressIndicator? = null,
  ) {
    // Runs on the worker thread; the progress indicator is passed through so the data layer can
    // report and observe progress.
    val listLinksResponse = dataAccessor.listLinks(listLinksRequest, this, progressIndicator)
    val webCheckSummaries =
      dataAccessor.getAllWebCheckSummariesIfPermitted()
    // True when any summary has a positive failed-check count; a null count counts as zero, and a
    // null summaries result yields false. Example: counts null and 2 give true; counts 0 and null
    // give false.
    val showFixAllWebButton = webCheckSummaries
      ?.any { (_, webCheckSummary) ->
        (webCheckSummary.totalFailedWebAssociationChecks ?: 0) > 0
      } == true

    // Don't update local links if the coroutineScope has been cancelled
    coroutineScope.ensureActive()

    // All fields are written in one block so the synchronized getters never see links from one
    // response mixed with paging or web state from another.
    synchronized(this) {
      reassignableLinks =
        if (clearLinks) {
          listLinksResponse.links
        } else {
          // Appending for paging, e.g. 50 held links plus a 50-link page gives 100 links.
          reassignableLinks + listLinksResponse.links
        }
      tableModel.linkInfos = reassignableLinks
      nextPageOffset = listLinksResponse.nextPageOffset
      lastLinkCheckRuntime = listLinksResponse.appCheckExecutionEpochTimeMillis
      domainsToWebCheckFailures = listLinksResponse.domainsToWebCheckFailureStatus
      allDomainsFailed = listLinksResponse.noDomainChecksPerformed
      // Empty when there are web issues to fix; otherwise the first matching reason wins: sync not
      // yet successful, then no consent, then API deprecated, then no domains, then no issues.
      // After disposal the first three tests all fail, so the choice falls to the domain map.
      fixAllWebIssuesTooltip =
        if (showFixAllWebButton) {
          ""
        } else {
          when {
            !runReadAction { isDisposed || syncService.isMostRecentSyncSuccessful } ->
              "overview.webfix.tooltip.waiting.project.sync"
            !runReadAction { isDisposed || dalApisConsentStore.isConsented } ->
              "overview.webfix.tooltip.not.consented"
            runReadAction { !isDisposed && dalApisConsentStore.isApiDeprecated() } ->
              "overview.webfix.tooltip.api.deprecated"
            listLinksResponse.domainsToWebCheckFailureStatus.isEmpty() ->
              "overview.webfix.tooltip.no.domains"
            else -> "overview.webfix.tooltip.no.issues"
          }.let {
            UrlAssistantBundle.message(it)
          }
        }
    }
    // Listeners are called on the UI thread and only after the lock is released.
    withContext(AndroidDispatchers.uiThread) {
      loadingCompletionListeners.forEach { it.onLoadingComplete() }
    }
  }

  private var updateJob: Job? = null

  /**
   * Schedules updateLinksBasedOnListLinks as a data layer job.
   *
   * If clearLinks is true, replace the existing reassignableLinks with the returned results.
   */
  fun launchLinkUpdateBasedOnListLinks(request: ListLinksRequest, clearLinks: Boolean = true) {
    // A forced app-check rerun is reported as a refresh; every other request is reported as a
    // fetch.
    val callSiteId = if (request.forceRerunAppChecks) {
      CallSiteId.APP_LINK_OVERVIEW_REFRESH
    } else {
      CallSiteId.APP_LINK_OVERVIEW_FETCH
    }
    // A newer update supersedes a running one, so an older request's results never replace newer ones.
    updateJob?.cancel()
    // The block's receiver is the job's coroutine scope, passed on so ensureActive can stop a
    // cancelled job before it writes; its argument is the progress indicator.
    updateJob = dataAccessor.scheduleJob(
      callSiteId,
      UrlAssistantBundle.message("overview.update.links"),
      AndroidCoroutineScope(this),
    ) {
      updateLinksBasedOnListLinks(
        this,
        request,
        clearLinks,
        progressIndicator = it,
      )
    }
  }

  /** Fetch more links, appending the fetched links to the link list. */
  override fun loadNextPage() {
    // Uses nextPageOffset as the page offset, and because it goes through the same launch path it
    // also cancels any update still running.
    launchLinkUpdate(clearLinks = false)
  }

  /** Filters displayed in the links overview table. */
  companion object {
    /**
     * Labels come from the message bundle, and toString returns the label so the combo box shows
     * it.
     */
    enum class FilterOptions(val label: String) : FilterOption {
      ALL(UrlAssistantBundle.message("overview.filter.all")),
      MANIFEST_ISSUES(UrlAssistantBundle.message("overview.filter.app.errors")),
      JSON_ISSUES(UrlAssistantBundle.message("overview.filter.web.errors")),
      ;

      override val currentValue: FilterValue
        get() = FilterValue(label)

      override fun toString() = label
    }

    // Maps column index to sort order
    private val columnIdxToSortableAttribute =
      mapOf(
        SCHEME_MODEL_COLUMN_INDEX to SortableAttribute.SCHEME,
        HOST_MODEL_COLUMN_INDEX to SortableAttribute.HOST,
        PATH_MODEL_COLUMN_INDEX to SortableAttribute.RAW_PATH,
        ACTIVITY_MODEL_COLUMN_INDEX to SortableAttribute.ACTIVITY_NAME,
        APP_CHECKS_FAILED_MODEL_COLUMN_INDEX to SortableAttribute.INTENT_FILTER_ISSUES_COUNT,
        WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX to SortableAttribute.WEB_ISSUES_COUNT,
        LINKS_WITH_SAME_DOMAIN_MODEL_COLUMN_INDEX to SortableAttribute.AFFECTED_LINKS_PER_DOMAIN,
      )
  }

  /**
   * Holds every enum entry; a selection change fires contentsChanged, which the listener in init
   * turns into a new update.
   */
  val filterOptions = DefaultComboBoxModel(FilterOptions.entries.toTypedArray())

  /** Search term for the links overview table; setting it launches a link update. */
  var searchText = ""
    set(value) {
      // The update uses the default clearLinks = true, so paging restarts from offset 0 for the
      // new search.
      field = value
      launchLinkUpdate()
    }
    get

  /**
   * Built while links is still the empty initial list; later results reach it through linkInfos in
   * updateLinksBasedOnListLinks.
   */
  override val tableModel = AppLinkOverviewTableModel(links, project)
  private val sortListeners: MutableList<SortListener> = mutableListOf()

  /**
   * Clicking the sorted column flips its direction; any other column starts ascending. Example:
   * (3, ASCEND) clicked on 3 gives (3, DESCEND); clicked on 5 gives (5, ASCEND).
   */
  override fun onSortChange(columnIdx: Int) {
    sort =
      if (sort.first == columnIdx) {
        columnIdx to
          when (sort.second) {
            OrderDirection.ASCEND -> OrderDirection.DESCEND
            OrderDirection.DESCEND -> OrderDirection.ASCEND
          }
      } else {
        columnIdx to OrderDirection.ASCEND
      }
  }

  fun addSortListener(l: SortListener) {
    sortListeners.add(l)
  }

  /**
   * Wraps a no-argument callback in a SortListener that ignores the column and direction.
   */
  override fun addSortListener(l: () -> Unit) = addSortListener { _, _ -> l() }

  override val sortInfo: SortInfo
    get() = SortInfo(sort.first, sort.second)

  override val columnIdxToSortableAttribute: Map<Int, SortableAttribute>
    get() = AppLinkOverviewModel.columnIdxToSortableAttribute

  /**
   * Defaults to the app-check failure column, descending. The setter launches the update before
   * notifying sort listeners.
   */
  var sort: Pair<Int, OrderDirection> = APP_CHECKS_FAILED_MODEL_COLUMN_INDEX to OrderDirection.DESCEND
    set(value) {
      field = value
      launchLinkUpdate()
      sortListeners.forEach { it.onSortChange(value.first, value.second) }
    }

  /**
   * Each listener is removed from this list when the Disposable it was added with is disposed.
   */
  private val fixAllWebIssuesButtonListeners = DisposableWrapperList<FixAllWebIssuesButtonListener>()
  fun addFixAllWebIssuesButtonStateListener(
    parentDisposable: Disposable,
    listener: FixAllWebIssuesButtonListener,
  ) {
    fixAllWebIssuesButtonListeners.add(listener, parentDisposable)
  }

  /**
   * Builds a ListLinksRequest for the link overview table.
   *
   * If `isForceAppCheckRerun` or `isForceWebCheckRerun` is true, the request asks for the
   * corresponding checks to be re-run.
   *
   * Query details
   * - List links will sort and filter the results based on last-known user selections.
   * - Pagination will be reset unless clearLinks is false.
   */
  private fun generateListLinksRequest(
    isForceAppCheckRerun: Boolean,
    isForceWebCheckRerun: Boolean,
    clearLinks: Boolean,
  ) = synchronized(this) {
    // A column missing from the map, such as one not listed there, falls back to
    // DEFAULT_LIST_LINKS_ORDER and ignores the direction.
    val sortableAttribute = columnIdxToSortableAttribute[sort.first]
    val orderDirection = sort.second
    val orderBy =
      if (sortableAttribute == null) {
        DEFAULT_LIST_LINKS_ORDER
      } else {
        OrderBy(sortableAttribute, orderDirection)
      }

    val filter =
      when (filterOptions.selectedItem) {
        // ALL, or any other selection, sends no filter.
        FilterOptions.MANIFEST_ISSUES -> LinkFilter(null, 1, null, null)
        FilterOptions.JSON_ISSUES -> LinkFilter(null, null, null, 1)
        else -> null
      }

    // Read under the same lock as the update writes, so the offset used for an appended page is
    // the one from the latest stored response.
    ListLinksRequest(
      sort = orderBy,
      searchText = searchText,
      filter = filter,
      pageOffset = if (clearLinks) 0 else nextPageOffset,
      forceRerunAppChecks = isForceAppCheckRerun,
      forceRerunWebChecks = isForceWebCheckRerun,
    )
  }

  /**
   * Builds the request from the current sort, filter and search, then schedules it; with
   * clearLinks = false the new page is appended instead of replacing the links.
   */
  fun launchLinkUpdate(
    isForceAppCheckRerun: Boolean = false,
    isForceWebCheckRerun: Boolean = false,
    clearLinks: Boolean = true,
  ) {
    launchLinkUpdateBasedOnListLinks(
      generateListLinksRequest(isForceAppCheckRerun, isForceWebCheckRerun, clearLinks),
      clearLinks
    )
  }

  fun addLoadingCompletionListener(l: LoadingCompletionListener) {
    loadingCompletionListeners.add(l)
  }

  /**
   * Auto-fixes links, then lists the links that are still broken.
   *
   * Throws ProcessCanceledException if the job is cancelled.
   */
  suspend fun autoFixLinksAndUpdateChecks(): List<LinkInfo> {
    // These counters are written inside the job and read when its usage event is logged.
    var numIntentFilters = 0L
    var numIntentFiltersBrokenBefore = 0L
    // Assigned only at the end of the job body, so it stays null if the job stops early.
    var result: List<LinkInfo>? = null // Use nullable var; will be non-null upon completion
    val job =
      dataAccessor.scheduleJob(
        CallSiteId.APP_LINK_OVERVIEW_FIX,
        UrlAssistantBundle.message("overview.autofix.links"),
        AndroidCoroutineScope(this),
      ) { progressIndicator ->
        val facets = ProjectSystemUtil.getAndroidFacets(project)
        // For each facet, manifest files from the current source providers are de-duplicated and
        // loaded as Manifest DOM elements; files that fail to load are dropped.
        val manifests =
          facets.flatMap { facet ->
            val providers = SourceProviders.getInstance(facet)
            providers.currentSourceProviders
              .flatMap { it.manifestFiles }
              .toSet()
              .mapNotNull { AndroidUtils.loadDomElement(facet.module, it, Manifest::class.java) }
          }
        // Each XML tag is read inside a read action; intent filters without a tag are skipped.
        val xmlTags =
          getIntentFilters(manifests.toSet()).mapNotNull { intentFilterElement ->
            runReadAction { intentFilterElement.xmlTag }
          }

        numIntentFilters = xmlTags.size.toLong()
        // Every intent filter is fixed on the EDT in its own write command; progress advances per
        // filter, e.g. the 3rd of 4 sets the fraction to 0.75.
        xmlTags.forEachIndexed { i, xmlTag ->
          withContext(Dispatchers.EDT) {
            WriteCommandAction.runWriteCommandAction(
              project,
              "App Link Assistant Auto Fix",
              "AppLinkAssistantAutoFix",
              {
                val intentFilterFixOutcome =
                  IntentFilterUtils.fixSingleDeepLinkIntentFilter(
                    xmlTag,
                    AppLinksAssistantEvent.EventSource.OVERVIEW_TABLE_FIX_ALL_APP_CHECKS_BUTTON,
                  )
                // An outcome of FIXED or NEEDS_MANUAL_FIX means the filter was broken before the
                // fix, so both add to the "broken before" count.
                if (intentFilterFixOutcome in
                    setOf(
                      IntentFilterFixOutcome.FIXED,
                      IntentFilterFixOutcome.NEEDS_MANUAL_FIX,
                    ))
                  numIntentFiltersBrokenBefore++

                progressIndicator.fraction = (i + 1).toDouble() / xmlTags.size
              },
            )
          }
        }

        // Now, list all of the broken links instead of the link overview table entries
        val orderBy =
          synchronized(this) {
            // Same sort choice as generateListLinksRequest, but this query ignores search text and
            // paging.
            val sortableAttribute = columnIdxToSortableAttribute[sort.first]
            val orderDirection = sort.second

            if (sortableAttribute == null) {
              DEFAULT_LIST_LINKS_ORDER
            } else {
              OrderBy(sortableAttribute, orderDirection)
            }
          }
        // Asks only for links with at least one app issue, i.e. those still broken after the
        // fixes.
        val listLinksResponse =
          dataAccessor.listLinks(
            ListLinksRequest(
              sort = orderBy,
              filter = LinkFilter(minAppIssues = 1),
            ),
            this@AppLinkOverviewModel,
          )
        result = listLinksResponse.links
        // Logs the total intent filters, the count broken before, and the count of links still
        // broken after.
        UsageTrackerUtils.log(project) { event ->
          event
            .setEventSource(AppLinksAssistantEvent.EventSource.OVERVIEW_TABLE_FIX_ALL_APP_CHECKS_BUTTON)
            .setEventState(AppLinksAssistantEvent.EventState.COMPLETED)
            .setIntentFilterFix(
              AppLinksAssistantEvent.IntentFilterFix.newBuilder()
                .setTotalLinks(numIntentFilters)
                .setNumBrokenLinksBefore(numIntentFiltersBrokenBefore)
                .setNumBrokenLinksAfter(result?.size?.toLong() ?: 0L),
            )
        }
      }
    // Suspends until the job ends; a cancelled job is then reported as ProcessCanceledException.
    job.join()

    if (job.isCancelled) throw ProcessCanceledException()

    // If the job ended without assigning result, an AssertionError is thrown instead.
    return result ?: throw AssertionError("Expected result to be non-null after coroutine completion")
  }

  /** Fixes every intent filter; a cancelled fix just ends. */
  suspend fun fixAllManifestIssues() {
    // Only cancellation is swallowed here; any other exception from the fix still propagates.
    try {
      autoFixLinksAndUpdateChecks()
    } catch (e: ProcessCanceledException) {
      // Cancelled from the progress indicator; the links keep their current state.
    }
  }

  override fun dispose() {
    // Only marks the model; the tooltip logic then stops querying project services.
    isDisposed = true
  }

  init {
    // Ties this model's lifetime to parentDisposable.
    Disposer.register(parentDisposable, this)
  }

  init {
    // The first load forces both app and web checks to rerun.
    launchLinkUpdate(isForceAppCheckRerun= true, isForceWebCheckRerun= true)

    filterOptions.addListDataListener(
      object : ListDataListener {
        override fun intervalAdded(e: ListDataEvent) {
          // Do nothing
        }

        override fun intervalRemoved(e: ListDataEvent) {
          // Do nothing
        }

        // A new combo box selection fires this event, so each filter change reloads from the first
        // page and logs the chosen filter.
        override fun contentsChanged(e: ListDataEvent) {
          launchLinkUpdate()
          UsageTrackerUtils.log(project) { event ->
            event
              .setEventSource(AppLinksAssistantEvent.EventSource.OVERVIEW_TABLE_FILTERS)
              .setEventState(AppLinksAssistantEvent.EventState.COMPLETED)
              .setLinkFilterOption(
                when (filterOptions.selectedItem) {
                  // ALL is logged as NONE, MANIFEST_ISSUES as itself, and every other option as
                  // UNKNOWN.
                  FilterOptions.ALL -> AppLinksAssistantEvent.LinkFilterOption.NONE
                  FilterOptions.MANIFEST_ISSUES -> AppLinksAssistantEvent.LinkFilterOption.MANIFEST_ISSUES
                  else -> AppLinksAssistantEvent.LinkFilterOption.UNKNOWN
                }
              )
          }
        }
      },
    )

    // The web issues column's visibility follows consent, and web checks are rerun on change.
    dalApisConsentStore.addListener(this) {
      // The listener's value becomes the web issues column's selected state.
      tableModel.columnOptions[WEB_CHECKS_FAILED_MODEL_COLUMN_INDEX].selected = it
      launchLinkUpdate(isForceWebCheckRerun = true)
    }

    // Refresh data manually after project sync
    val connection = project.messageBus.connect(this)
    connection.subscribe(
      ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC,
      object : ProjectSystemSyncManager.SyncResultListener {
        override fun syncEnded(result: ProjectSystemSyncManager.SyncResult) {
          // Failed syncs leave the current data in place; only a successful sync forces both
          // checks to rerun.
          if (result.isSuccessful) {
            launchLinkUpdate(isForceAppCheckRerun = true, isForceWebCheckRerun = true)
          }
        }
      },
    )

    // Update table after manifest change
    AppLinksAssistantManifestListener.getInstance(project).addListener(this) {
      // A manifest change reruns only the app checks; web checks are not forced.
      launchLinkUpdate(isForceAppCheckRerun = true)
    }
  }
}
