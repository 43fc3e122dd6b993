/*
 * Keeps two flags for a project: whether the outside service reports Play dynamic filters for any
 * application id, and whether the banner was dismissed. Consent changes, manifest changes and
 * project syncs each start a refresh. A refresh queries the service on the IO dispatcher and calls
 * listeners only when the answer differs from the stored one. Dismissing is one-way and calls
 * listeners directly.
 */
package com.google.urlassistant.playdynamicfilters

import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncUtil
import com.google.urlassistant.AppLinksAssistantManifestListener
import com.google.urlassistant.datalayer.WebServiceClient
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.datalayer.db.WebAssociationStore
import com.google.urlassistant.datalayer.feature.getApplicationIdsToDomains
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.containers.DisposableWrapperList
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Whether any application id of the project uses Play dynamic filters (asked of the outside
 * service, so only with consent), and whether the user dismissed the banner about it. Listeners
 * hear each change of either, on the UI thread.
 */
@Service(Service.Level.PROJECT)
class PlayDynamicFiltersStatusStore(private val project: Project) : Disposable {
  /**
   * Each listener is dropped when its parent disposable is disposed.
   */
  private val listeners = DisposableWrapperList<() -> Unit>()
  /**
   * Coroutines launched here belong to this service and end with it.
   */
  private val scope = AndroidCoroutineScope(this)
  private val client = WebServiceClient(project)

  @Volatile
  var hasDismissedNotification: Boolean = false
    private set

  /**
   * Written from an IO coroutine and read elsewhere, hence volatile.
   */
  @Volatile
  var isAnyAppIdUsingPlayDynamicFilters: Boolean = false
    private set

  init {
    // Each of these sources can change whether asking is allowed or which domains are asked about,
    // so each re-runs the check.
    DalApisConsentStore.getInstance(project).addListener(this) { refresh() }
    AppLinksAssistantManifestListener.getInstance(project).addListener(this) { refresh() }
    project.messageBus
      .connect(this)
      .subscribe(
        ProjectSystemSyncUtil.PROJECT_SYSTEM_SYNC_TOPIC,
        ProjectSystemSyncManager.SyncResultListener { refresh() },
      )
    // Sets the flag once at start, before any change arrives.
    refresh()
  }

  fun dismissNotification() {
    // A second dismissal notifies no one.
    if (hasDismissedNotification) return
    hasDismissedNotification = true
    listeners.forEach { it() }
  }

  /** [listener] runs after each change, until [parentDisposable] is disposed. */
  fun addListener(parentDisposable: Disposable, listener: () -> Unit) {
    listeners.add(listener, parentDisposable)
  }

  private fun refresh() {
    scope.launch(Dispatchers.IO) {
      val isUsing =
        try {
          isAnyAppIdUsingDynamicFilters()
        } catch (e: IOException) {
          LOG.warn("Could not get the Play dynamic filters status: ${e.message}")
          // On failure the old value stays and listeners hear nothing.
          return@launch
        }
      // The same answer as before causes no notification.
      if (isUsing == isAnyAppIdUsingPlayDynamicFilters) return@launch
      isAnyAppIdUsingPlayDynamicFilters = isUsing
      withContext(AndroidDispatchers.uiThread) { listeners.forEach { it() } }
    }
  }

  private suspend fun isAnyAppIdUsingDynamicFilters(): Boolean {
    // Without consent no request is sent and the status reads as not using filters.
    if (!DalApisConsentStore.getInstance(project).canGetResults) return false
    // One entry per application id; malformed domains are left out of the request.
    val apps =
      getApplicationIdsToDomains(project).map { (applicationId, domains) ->
        mapOf(
          "packageName" to applicationId,
          "domains" to domains.filter { WebAssociationStore.isDalDomainWellFormed(it) },
        )
      }
    // With no application ids there is nothing to ask.
    if (apps.isEmpty()) return false
    // Any package in the response counts as use of dynamic filters.
    return client.call("dynamicFilters", mapOf("apps" to apps)).path("packages").size() > 0
  }

  /**
   * Nothing to release here; the scope, bus connection and registered listeners all have this
   * service as parent.
   */
  override fun dispose() {}

  companion object {
    private val LOG = Logger.getInstance(PlayDynamicFiltersStatusStore::class.java)

    @JvmStatic
    fun getInstance(project: Project): PlayDynamicFiltersStatusStore =
      project.getService(PlayDynamicFiltersStatusStore::class.java)
  }
}
