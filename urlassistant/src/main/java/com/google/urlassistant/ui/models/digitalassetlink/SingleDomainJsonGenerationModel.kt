/*
 * Holds the asset-link check state for one domain and application ID, and tells UI listeners when
 * that state changes. Construction either takes a ready response or asks the data layer to
 * generate one. Each new response is turned into a DalComparison of the fetched and generated
 * content plus warning messages. Setting that comparison notifies every registered listener on the
 * UI thread. Disposal only sets a flag, and pending UI callbacks and refresh jobs check that flag
 * before they do anything.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.concurrency.createCoroutineScope
import com.google.urlassistant.datalayer.CallSiteId
import com.google.urlassistant.datalayer.DataLayerAccessor
import com.google.urlassistant.datalayer.feature.listlinks.DEFAULT_LIST_LINKS_ORDER
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.proto.GenerateAssetLinksDomainResponse
import com.google.urlassistant.proto.GenerateAssetLinksDomainResponse.FetchStatus
import com.google.urlassistant.proto.GenerateAssetLinksDomainResponse.FetchWarning
import com.google.urlassistant.proto.GenerateAssetLinksDomainResponse.JsonStatus
import com.google.urlassistant.proto.GenerateAssetLinksRequest
import com.google.urlassistant.proto.Relation
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.DisposableWrapperList
import java.nio.file.Path
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Model class for functionality related to the digital asset link status and fix panel.
 *
 * If the ```domainGenerationResponse``` is supplied, no generation request will be made.
 */
@UiThread
class SingleDomainJsonGenerationModel(
  private val project: Project,
  parentDisposable: Disposable,
  val domain: String,
  private val applicationId: String,
  private val displayApplicationId: Boolean = false,
  domainGenerationResponse: GenerateAssetLinksDomainResponse? = null
) : Disposable {
  private val dataAccessor = DataLayerAccessor.getInstance(project)
  private val listeners = DisposableWrapperList<DalComparisonResultListener>()
  /**
   * Setting this never computes inline. It launches a coroutine that derives dalComparison, so the
   * comparison lags briefly behind the response.
   */
  private var generationResponse: GenerateAssetLinksDomainResponse? = null
    set(value) {
      field = value
      createCoroutineScope().launch {
        dalComparison = value?.let { calculateDalComparison(it) }
      }
    }

  /**
   * A null value means no result yet. Listeners then get called but have nothing to show.
   */
  var dalComparison: DalComparison? = null
    private set(value) {
      field = value
      // Every assignment notifies all listeners, even when the value is unchanged.
      callListenersOnUiThread(listeners)
    }
  private var isDisposed = false

  init {
    // The parent's disposal disposes this model, which sets isDisposed.
    Disposer.register(parentDisposable, this)
    if (domainGenerationResponse != null) {
      generationResponse = domainGenerationResponse
    } else {
      // Asks for generation of just this one domain, so the response is expected to hold one
      // entry.
      createCoroutineScope().launch {
        try {
          val request = GenerateAssetLinksRequest.newBuilder()
            .setPackageName(applicationId)
            .addDomains(domain).addRelations(Relation.RELATION_HANDLE_ALL_URLS).build()
          // If the response has no domain entries, first() throws, and the catch below reports
          // this as a failed fetch.
          generationResponse = dataAccessor.generateAssetLinks(request).domainsList.first()
        } catch (e: Exception) {
          LOGGER.error(e)
          // Both contents are null and the only message is the fetch failure. No overwrite warning
          // is added here, unlike the failed-fetch path in calculateDalComparison.
          dalComparison = DalComparison(null, null, listOf(FETCH_FAILED_MESSAGE))
        }
      }
    }
  }

  /**
   * Saves the generated JSON content to a file in [chosenDirectory].
   */
  fun saveAsJson(chosenDirectory: VirtualFile) {
    // This does nothing until a response with generated content has arrived.
    val generatedContent = generationResponse?.generatedContent ?: return
    launchCallOnUiThread {
      val filename = FixAllWebIssuesModel.getJsonFilename(domain, applicationId, displayApplicationId)
      // VFS changes must run inside a write action. The success notification is only posted after
      // the write finishes without throwing.
      runWriteAction {
        val createdFile = chosenDirectory.createChildData(this, filename)
        VfsUtil.saveText(createdFile, generatedContent)
      }

      val notification = Notification(
        UrlAssistantBundle.message("app.links.assistant.notification.group.name"),
        UrlAssistantBundle.message(
          "download.success", "JSON", Path.of(chosenDirectory.path, filename)
        ),
        NotificationType.INFORMATION
      )
      Notifications.Bus.notify(notification, project)
    }
  }

  /**
   * Schedules a job that lists the links again, fetching the remote data.
   */
  fun refreshChecks() {
    // Runs inside the data layer's job scheduling. The model is passed as the disposable for the
    // listing, so the listing is tied to this model's lifetime.
    dataAccessor.scheduleJob(
      CallSiteId.APP_LINK_OVERVIEW_REFRESH,
      UrlAssistantBundle.message("overview.update.links"),
      createCoroutineScope()
    ) {
      // Disposal can happen between scheduling and running, so the flag is checked again when the
      // job starts.
      if (isDisposed) return@scheduleJob
      dataAccessor.listLinks(
        ListLinksRequest(DEFAULT_LIST_LINKS_ORDER, forceRerunWebChecks = true),
        this@SingleDomainJsonGenerationModel,
        it
      )
    }
  }

  /**
   * The listener is removed when parentDisposable is disposed, not when this model is disposed.
   */
  fun addListener(parentDisposable: Disposable, listener: DalComparisonResultListener) {
    listeners.add(listener, parentDisposable)
    // Only the new listener is called, so it can read the current dalComparison at once without
    // waking the others.
    callListenersOnUiThread(listOf(listener))
  }

  override fun dispose() {
    isDisposed = true
  }

  /**
   * The flag is checked twice: first to avoid launching after disposal, then again on the UI
   * thread because disposal may happen while the switch is pending.
   */
  private fun launchCallOnUiThread(functionToCall: () -> Unit) {
    if (isDisposed) return

    createCoroutineScope().launch {
      withContext(AndroidDispatchers.uiThread) {
        if (isDisposed) return@withContext
        functionToCall()
      }
    }
  }

  private fun callListenersOnUiThread(listeners: Iterable<DalComparisonResultListener>) {
    launchCallOnUiThread {
      listeners.forEach {
        it.onChange()
      }
    }
  }

  companion object {
    val LOGGER = Logger.getInstance(DigitalAssetLinkWindowModel::class.java)
    val OVERWRITE_WARNING =
      UrlAssistantBundle.message("json.generation.overwrite.warning")
    val JSON_ERROR_TO_MESSAGE =
      mapOf(
        JsonStatus.JSON_STATUS_VALID to UrlAssistantBundle.message("web.check.json.invalid"),
        JsonStatus.JSON_STATUS_INVALID_SCHEMA to
          UrlAssistantBundle.message("web.check.json.invalid.schema"),
        JsonStatus.JSON_STATUS_INVALID_SYNTAX to
          UrlAssistantBundle.message("web.check.json.invalid.syntax"),
        JsonStatus.JSON_STATUS_EMPTY to UrlAssistantBundle.message("web.check.json.empty")
      )
    val FETCH_FAILED_MESSAGE = UrlAssistantBundle.message(
      "web.check.json.failed.fetch",
    )
    val FETCH_WARNING_TO_MESSAGE =
      mapOf(
        FetchWarning.FETCH_WARNING_INCORRECT_CONTENT_TYPE to
          UrlAssistantBundle.message("web.check.content.type.failed"),
        FetchWarning.FETCH_WARNING_URL_REDIRECTED to
          UrlAssistantBundle.message("web.check.non.redirect.failed"),
        FetchWarning.FETCH_WARNING_INVALID_SSL_CERTIFICATE to
          UrlAssistantBundle.message("web.check.https.accessibility.failed")
      )

    /**
     * For example, a succeeded fetch with status JSON_STATUS_INVALID_SYNTAX and warning
     * FETCH_WARNING_URL_REDIRECTED gives three messages: the syntax message, the redirect message
     * and OVERWRITE_WARNING. FIXED or VALID with no warnings gives an empty list. A failed fetch
     * gives the fetch-failure message followed by OVERWRITE_WARNING.
     */
    private fun calculateDalComparison(
      domainResponse: GenerateAssetLinksDomainResponse
    ): DalComparison {
      val errorMessages = mutableListOf<String>()
      var isOverwritePossible = false
      if (domainResponse.fetchStatus == FetchStatus.FETCH_STATUS_SUCCEEDED) {
        if (
          !setOf(JsonStatus.JSON_STATUS_FIXED, JsonStatus.JSON_STATUS_VALID)
            .contains(domainResponse.jsonStatus)
        ) {
          // A status missing from the map adds no message, but it still enables the overwrite
          // warning.
          JSON_ERROR_TO_MESSAGE[domainResponse.jsonStatus]?.let {
            errorMessages.add(it)
          }
          isOverwritePossible = true
        }
        // Warning messages are only collected when the fetch succeeded. Warnings with no mapped
        // message are skipped.
        for (i in 0 until domainResponse.fetchWarningsCount) {
          FETCH_WARNING_TO_MESSAGE[domainResponse.getFetchWarnings(i)]?.let { errorMessages.add(it) }
        }
      } else {
        errorMessages.add(FETCH_FAILED_MESSAGE)
        isOverwritePossible = true
      }
      if (isOverwritePossible) {
        // This is added last, so it always comes after the error messages.
        errorMessages.add(OVERWRITE_WARNING)
      }
      return DalComparison(
        dalFromDomain = domainResponse.fetchedContent,
        generatedDal = domainResponse.generatedContent,
        errorMessages = errorMessages
      )
    }
  }
}
