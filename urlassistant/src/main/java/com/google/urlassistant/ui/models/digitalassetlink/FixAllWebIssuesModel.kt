/*
 * Builds two sorted lists of domain rows from the data layer's web check summaries: rows whose
 * asset-links JSON can be regenerated automatically, and rows that still fail checks the user must
 * fix by hand. It lets the user save the generated JSON as single files or as one ZIP.
 * launchUpdateDomainRows recomputes the lists on creation, on each manifest change, and after
 * refreshChecks forces the web checks to rerun. It publishes the lists under the object's monitor
 * and then notifies registered listeners on the UI thread. The companion holds stateless helpers
 * for deciding whether generation helps, building fix guidance HTML and naming files.
 */
package com.google.urlassistant.ui.models.digitalassetlink

import com.android.annotations.concurrency.UiThread
import com.android.tools.idea.concurrency.AndroidCoroutineScope
import com.android.tools.idea.concurrency.AndroidDispatchers
import com.android.tools.idea.concurrency.createCoroutineScope
import com.google.urlassistant.AppLinksAssistantManifestListener
import com.google.urlassistant.datalayer.CallSiteId
import com.google.urlassistant.datalayer.DataLayerAccessor
import com.google.urlassistant.datalayer.feature.getApplicationIdsToDomains
import com.google.urlassistant.datalayer.feature.listlinks.DEFAULT_LIST_LINKS_ORDER
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.datalayer.model.DomainAndAppId
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckSummary
import com.google.urlassistant.proto.AssetLinksCheckName
import com.google.urlassistant.proto.AssetLinksCheckResultType
import com.google.urlassistant.proto.GenerateAssetLinksRequest
import com.google.urlassistant.proto.Relation
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.DisposableWrapperList
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@UiThread
class FixAllWebIssuesModel(private val project: Project, parentDisposable: Disposable) :
  Disposable {
  /**
   * Set by dispose; launchCallOnUiThread and launchUpdateDomainRows check it so work is skipped
   * once the model is disposed.
   */
  private var isDisposed = false
  private val dataAccessor: DataLayerAccessor = DataLayerAccessor.getInstance(project)
  private val listeners = DisposableWrapperList<FixAllWebIssuesListener>()

  /**
   * Null until the first update finishes. The synchronized getters share the monitor used when
   * these three fields are written, so a reader sees them updated together.
   */
  @get:Synchronized
  var atLeastOneDomainExists: Boolean? = null
    private set

  /** Domains for which we can save new JSON for them. */
  @get:Synchronized
  var domainsWithNewJson: List<DomainRowWithNewJson>? = null
    private set
  /** Domains with issues that need to be fixed manually by the app developer. */
  @get:Synchronized
  var domainsNeedingManualFixing: List<DomainRowNeedingManualFixing>? = null
    private set

  init {
    // Registering with the parent makes dispose run, and set isDisposed, when the parent is
    // disposed.
    Disposer.register(parentDisposable, this)
    launchUpdateDomainRows()

    // Each manifest change reported by this listener triggers a full recomputation of the domain
    // rows.
    AppLinksAssistantManifestListener.getInstance(project).addListener(this) {
      launchUpdateDomainRows()
    }
  }

  /** Write the generated JSON text of one domain to a file in [chosenDirectory]. */
  fun saveOneAsJson(domainRow: DomainRowWithNewJson, chosenDirectory: VirtualFile) {
    // Runs later on the UI thread, and not at all if the model has been disposed first.
    launchCallOnUiThread {
      val filename =
        getJsonFilename(
          domain = domainRow.domain,
          applicationId = domainRow.applicationId,
          displayApplicationId = domainRow.displayApplicationId,
        )
      // Creating and writing the VFS file happens inside a write action, which the IntelliJ VFS
      // requires for modifications.
      runWriteAction {
        val assetLinksFile = chosenDirectory.createChildData(this, filename)
        VfsUtil.saveText(assetLinksFile, domainRow.generatedJsonResponse.generatedContent)
      }
      Notifications.Bus.notify(
        Notification(
          UrlAssistantBundle.message("app.links.assistant.notification.group.name"),
          UrlAssistantBundle.message(
            "download.success",
            "JSON",
            Path.of(chosenDirectory.path, filename),
          ),
          NotificationType.INFORMATION,
        ),
        project,
      )
    }
  }

  /** Write all generated JSON files to a ZIP inside [chosenDirectory]. */
  fun saveAllAsZip(chosenDirectory: VirtualFile) {
    // Reads the list once through the synchronized getter, so an update that finishes during the
    // save does not change what gets zipped; nothing is written when there are no rows.
    val domains = domainsWithNewJson
    if (domains.isNullOrEmpty()) return

    launchCallOnUiThread {
      runWriteAction {
        val zipFile = chosenDirectory.createChildData(this, "digital-asset-links.zip")
        ZipOutputStream(zipFile.getOutputStream(this)).use { out ->
          domains.forEach { domainRow ->
            val fileNameInsideZipFolder =
              getJsonFilename(
                domain = domainRow.domain,
                applicationId = domainRow.applicationId,
                displayApplicationId = domainRow.displayApplicationId,
              )
            // Each row becomes one entry. Rows sharing a domain carry displayApplicationId, so
            // their entry names differ by application ID.
            out.putNextEntry(ZipEntry(fileNameInsideZipFolder))
            val generatedContent = domainRow.generatedJsonResponse.generatedContent
            // encodeToByteArray writes the JSON text as UTF-8.
            out.write(generatedContent.encodeToByteArray())
          }
        }
      }
      Notifications.Bus.notify(
        Notification(
          UrlAssistantBundle.message("app.links.assistant.notification.group.name"),
          UrlAssistantBundle.message(
            "download.success",
            "ZIP",
            Path.of(chosenDirectory.path, "digital-asset-links.zip"),
          ),
          NotificationType.INFORMATION,
        ),
        project,
      )
    }
  }

  /** Re-query web associations from the data layer. */
  fun refreshChecks() {
    // The job runs in a scope tied to this model, and the progress title comes from the bundle.
    dataAccessor.scheduleJob(
      CallSiteId.APP_LINK_OVERVIEW_REFRESH,
      UrlAssistantBundle.message("overview.update.links"),
      AndroidCoroutineScope(this),
    ) {
      // Refresh all web checks.
      dataAccessor.listLinks(
        ListLinksRequest(
          sort = DEFAULT_LIST_LINKS_ORDER,
          forceRerunWebChecks = true,
        ),
        this@FixAllWebIssuesModel,
        it,
      )
      // Called only after listLinks returns, so the recomputed rows reflect the freshly rerun web
      // checks.
      launchUpdateDomainRows()
    }
  }

  override fun dispose() {
    isDisposed = true
  }

  /**
   * The listener is dropped from the list when parentDisposable is disposed, independent of this
   * model's own lifetime.
   */
  fun addListener(parentDisposable: Disposable, listener: FixAllWebIssuesListener) {
    listeners.add(listener, parentDisposable)
  }

  /**
   * isDisposed is checked before launching and again after switching to the UI thread, because
   * disposal can happen in between.
   */
  private fun launchCallOnUiThread(functionToCall: () -> Unit) {
    if (isDisposed) return
    AndroidCoroutineScope(this).launch {
      withContext(AndroidDispatchers.uiThread) {
        if (!isDisposed) functionToCall()
      }
    }
  }

  private fun launchUpdateDomainRows() {
    createCoroutineScope().launch {
      // Bails out early if disposed; the published fields keep their previous values.
      if (isDisposed) return@launch

      // A null result, meaning access is not permitted, ends the update without touching the
      // fields or notifying listeners.
      val webCheckSummaries = dataAccessor.getAllWebCheckSummariesIfPermitted() ?: return@launch

      // Get domains, create DomainRow.
      val domainAndAppIdsNeedingJson = webCheckSummaries.filter { needsJsonGeneration(it.value) }
      val appIdToDomains = getApplicationIdsToDomains(project)

      // Example: keys (a.com, app1), (a.com, app2), (b.com, app1) give {a.com=2}, so only a.com
      // rows show their application ID.
      val domainsAppearingMoreThanOnce =
        webCheckSummaries.keys
          .map { it.domain }
          .groupingBy { it }
          .eachCount()
          .filter { it.value > 1 }

      // Generate JSON for each domain and application ID combination.
      val result = mutableListOf<DomainRowWithNewJson>()
      // Sends one generation request per application ID, covering just that ID's domains that need
      // JSON.
      appIdToDomains.forEach { (appId, domains) ->
        val domainsNeedingJsonGeneration =
          domains.filter { DomainAndAppId(it, appId) in domainAndAppIdsNeedingJson }
        // Application IDs with no domain needing generation get no request at all.
        if (domainsNeedingJsonGeneration.isNotEmpty()) {
          val request =
            GenerateAssetLinksRequest.newBuilder()
              .setPackageName(appId)
              .addAllDomains(domainsNeedingJsonGeneration)
              .addRelations(Relation.RELATION_HANDLE_ALL_URLS)
              .build()
          dataAccessor.generateAssetLinks(request).domainsList.forEach {
            // Skips domains whose currently fetched file already equals the generated content,
            // since saving it would change nothing.
            if (it.fetchedContent == it.generatedContent) return@forEach
            val domain = it.domain
            // A row is created only when a web check summary exists for this exact domain and
            // application ID pair.
            val webCheckSummary =
              webCheckSummaries[DomainAndAppId(domain, appId)] ?: return@forEach
            result +=
              DomainRowWithNewJson(
                domain = domain,
                webCheckSummary = webCheckSummary,
                generatedJsonResponse = it,
                applicationId = appId,
                displayApplicationId = domain in domainsAppearingMoreThanOnce,
              )
          }
        }
      }
      synchronized(this@FixAllWebIssuesModel) {
        // True whenever any application ID maps to at least one domain, even if no row needs
        // fixing.
        atLeastOneDomainExists = appIdToDomains.values.flatten().isNotEmpty()
        domainsWithNewJson = result.sortedBy { it.domain }
        // Manual rows are pairs with at least one failed check that needsJsonGeneration does not
        // consider auto-fixable, so no pair lands in both lists.
        domainsNeedingManualFixing =
          webCheckSummaries
            .filter { (_, webCheckSummary) ->
              // Exclude any domains where all checks passed.
              webCheckSummary.webAssociationCheckResults.any { !it.isCheckPassed }
            }
            .filterNot { (_, webCheckSummary) ->
              // Exclude any domains that need JSON generation.
              needsJsonGeneration(webCheckSummary)
            }
            .map { (domainAndApplicationId, webCheckSummary) ->
              val (domain, applicationId) = domainAndApplicationId
              DomainRowNeedingManualFixing(
                domain = domain,
                webCheckSummary = webCheckSummary,
                applicationId = applicationId,
                displayApplicationId = domain in domainsAppearingMoreThanOnce,
              )
            }
            .sortedBy { it.domain }
      }
      // Listeners are notified only after the new values are published, and only if the model is
      // still not disposed.
      launchCallOnUiThread { listeners.forEach { it.onChange() } }
    }
  }

  companion object {
    /** Return true if the user can apply an automated fix. */
    fun needsJsonGeneration(webCheckSummary: WebCheckSummary): Boolean {
      // Generating JSON is only possible if some checks passed and some failed that we need to
      // generate JSON for.
      val webChecksResults = webCheckSummary.webAssociationCheckResults

      // A failed HOST_FORMED_PROPERLY check rules out generation, whatever the other results are.
      if (
        webChecksResults.any {
          !it.isCheckPassed && it.checkName == AssetLinksCheckName.HOST_FORMED_PROPERLY
        }
      ) {
        // If the host is malformed, then generating JSON will not help.
        return false
      }

      // Generation also requires a passing PLAY_SIGNING_KEY check; if that check is missing or
      // failed, the result is false.
      if (
        webChecksResults.none {
          it.isCheckPassed && it.checkName == AssetLinksCheckName.PLAY_SIGNING_KEY
        }
      ) {
        // If the Play signing key check didn't pass, assume that generating JSON won't help.
        return false
      }

      // After both gates, at least one failed check must be in
      // assetLinkChecksNeedingJsonGeneration for the answer to be true.
      return webChecksResults.any {
        !it.isCheckPassed && it.checkName in assetLinkChecksNeedingJsonGeneration
      }
    }

    /**
     * Returns an HTML-formatted list of fix guidance for the checks that failed independently.
     */
    fun getFixGuidanceAsHtml(webCheckSummary: WebCheckSummary): String {
      // Only FAILED_INDEPENDENTLY results are listed, and check names without an entry in
      // ASSET_LINKS_CHECK_NAME_TO_MESSAGE are dropped.
      return "<ul>${
        webCheckSummary.webAssociationCheckResults
          .filter {
            it.checkStatus ==
              AssetLinksCheckResultType.FAILED_INDEPENDENTLY
          }
          .mapNotNull { ASSET_LINKS_CHECK_NAME_TO_MESSAGE[it.checkName] }.joinToString(
             separator = "</li><li>",
             prefix = "<li>",
             postfix = "</li>",
          )
      }</ul>"
    }

    /**
     * Returns "${domain}-assetlinks.json", or "${domain}-${applicationId}-assetlinks.json" when the
     * application ID is displayed. This string is also presented to the user as the filename.
     */
    fun getJsonFilename(
      domain: String,
      applicationId: String,
      displayApplicationId: Boolean,
    ): String {
      // Every non-word character becomes a dash. Example: domain a.com, application ID com.ex.app,
      // displayed gives a-com-com-ex-app-assetlinks.json; not displayed gives
      // a-com-assetlinks.json.
      return listOfNotNull(
          domain,
          // The application ID is only included when the domain appears more than once in the project.
          if (displayApplicationId) applicationId else null,
        )
        .joinToString("-")
        .replace(Regex("\\W"), "-") + "-assetlinks.json"
    }
  }
}
