package com.google.urlassistant.datalayer

import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.datalayer.db.WebAssociationStore
import com.google.urlassistant.datalayer.feature.getApplicationIdsToDomains
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksRequest
import com.google.urlassistant.datalayer.feature.listlinks.ListLinksResponse
import com.google.urlassistant.datalayer.feature.listlinks.listLinks as listProjectLinks
import com.google.urlassistant.datalayer.model.DomainAndAppId
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckSummary
import com.google.urlassistant.proto.GenerateAssetLinksDomainResponse
import com.google.urlassistant.proto.GenerateAssetLinksRequest
import com.google.urlassistant.proto.GenerateAssetLinksResponse
import com.google.urlassistant.proto.ListUrlsRequest
import com.google.urlassistant.proto.ListUrlsResponse
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The models' way into the project's links and the outside web-association service. */
@Service(Service.Level.PROJECT)
class DataLayerAccessor(private val project: Project) {
  private val client = WebServiceClient(project)

  /**
   * Runs [block] in [scope], off the UI thread, with a progress indicator titled [initialText].
   * Cancelling the job cancels the indicator and the other way round. A block that fails is
   * logged under [callSite] and ends the job as cancelled.
   */
  fun scheduleJob(
    callSite: CallSiteId,
    initialText: String,
    scope: CoroutineScope,
    block: suspend CoroutineScope.(ProgressIndicator) -> Unit,
  ): Job {
    val indicator = JobProgressIndicator()
    indicator.text = initialText
    val job =
      scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
        indicator.start()
        try {
          block(indicator)
        } catch (e: ProcessCanceledException) {
          throw CancellationException("$callSite cancelled", e)
        } catch (e: CancellationException) {
          throw e
        } catch (e: Exception) {
          LOG.warn("$callSite failed", e)
          throw CancellationException("$callSite failed", e)
        } finally {
          indicator.stop()
        }
      }
    indicator.job = job
    job.start()
    return job
  }

  suspend fun listLinks(
    request: ListLinksRequest,
    listener: Disposable,
    progressIndicator: ProgressIndicator? = null,
  ): ListLinksResponse = listProjectLinks(request, project, listener, progressIndicator)

  /** The web-check summary of each (domain, application id) of the project, or null without consent. */
  suspend fun getAllWebCheckSummariesIfPermitted(): Map<DomainAndAppId, WebCheckSummary>? =
    WebAssociationStore.getInstance(project)
      .getWebAssociationInfosIfPermitted(getApplicationIdsToDomains(project))
      ?.mapNotNull { (domainAndAppId, info) -> info.webCheckSummary?.let { domainAndAppId to it } }
      ?.toMap()

  /** Asks the service for asset-links JSON per domain; throws when the service cannot be used. */
  suspend fun generateAssetLinks(request: GenerateAssetLinksRequest): GenerateAssetLinksResponse {
    val reply =
      client.call(
        "generateAssetLinks",
        mapOf(
          "packageName" to request.packageName,
          "domains" to request.domainsList,
          "relations" to request.relationsList.map { it.name },
        ),
      )
    return GenerateAssetLinksResponse(
      reply.path("domains").map { domain ->
        GenerateAssetLinksDomainResponse(
          domain.path("domain").asText(),
          enumOrUnrecognized(domain.path("fetchStatus").asText()),
          domain.path("fetchWarnings").map { enumOrUnrecognized(it.asText()) },
          enumOrUnrecognized(domain.path("jsonStatus").asText()),
          domain.path("fetchedContent").asText(""),
          domain.path("generatedContent").asText(""),
        )
      }
    )
  }

  /**
   * The public web URLs the service knows for all web domains of the project; empty without
   * consent, throws when the service fails.
   */
  suspend fun listUrls(
    request: ListUrlsRequest,
    listener: Disposable,
    progressIndicator: ProgressIndicator? = null,
  ): ListUrlsResponse {
    if (!DalApisConsentStore.getInstance(project).canGetResults) return ListUrlsResponse(emptyList())
    val domains =
      getApplicationIdsToDomains(project).values.flatten().distinct()
        .filter { WebAssociationStore.isDalDomainWellFormed(it) }
    progressIndicator?.checkCanceled()
    if (domains.isEmpty()) return ListUrlsResponse(emptyList())
    val reply = client.call("listUrls", mapOf("domains" to domains))
    return ListUrlsResponse(reply.path("urls").map { it.asText() })
  }

  /** A progress indicator bound to one job: cancelling either cancels both. */
  private class JobProgressIndicator : ProgressIndicatorBase() {
    @Volatile var job: Job? = null

    override fun cancel() {
      super.cancel()
      job?.cancel()
    }

    override fun isCanceled(): Boolean = super.isCanceled() || job?.isCancelled == true

    override fun checkCanceled() {
      if (isCanceled()) throw ProcessCanceledException()
    }
  }

  companion object {
    private val LOG = Logger.getInstance(DataLayerAccessor::class.java)

    @JvmStatic
    fun getInstance(project: Project): DataLayerAccessor = project.getService(DataLayerAccessor::class.java)
  }
}
