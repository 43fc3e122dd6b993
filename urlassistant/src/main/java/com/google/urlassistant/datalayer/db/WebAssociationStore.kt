package com.google.urlassistant.datalayer.db

import com.google.urlassistant.datalayer.WebServiceClient
import com.google.urlassistant.datalayer.enumOrUnrecognized
import com.google.urlassistant.datalayer.model.DomainAndAppId
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebAssociationCheckResult
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckStatus
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckSummary
import com.google.urlassistant.proto.AssetLinksCheckName
import com.google.urlassistant.proto.AssetLinksCheckResultType
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import java.io.IOException

/** The web-check result of one (domain, application id) pair, stored during rerun [rerunId]. */
data class WebAssociationRecord(val webCheckSummary: WebCheckSummary, val rerunId: Long)

/**
 * [recent] is the result stored during the current rerun (null if the check did not run or
 * failed); [cached] is the result stored before it.
 */
data class WebAssociationRecentAndCached(val recent: WebAssociationRecord?, val cached: WebAssociationRecord?) {
  val webCheckSummary: WebCheckSummary?
    get() = recent?.webCheckSummary ?: cached?.webCheckSummary
}

/**
 * Web-association check results per (domain, application id), fetched from the outside service.
 * Results are kept by rerun: a pair looked up with no attempt in the current rerun is checked
 * then, once; [startNewRerun] makes every pair due again.
 */
@Service(Service.Level.PROJECT)
class WebAssociationStore(private val project: Project) {
  private val client = WebServiceClient(project)
  private val lock = Any()
  private var rerunId = 0L
  private val latest = HashMap<DomainAndAppId, WebAssociationRecord>()
  private val earlier = HashMap<DomainAndAppId, WebAssociationRecord>()
  private val lastAttemptRerun = HashMap<DomainAndAppId, Long>()

  fun startNewRerun() {
    synchronized(lock) { rerunId++ }
  }

  /**
   * One entry per requested (domain, application id) pair with a well-formed domain, or null without
   * consent. Those not yet checked in this rerun are sent to the service first.
   */
  suspend fun getWebAssociationInfosIfPermitted(
    appIdToDomains: Map<String, Set<String>>
  ): Map<DomainAndAppId, WebAssociationRecentAndCached>? {
    val consentStore = DalApisConsentStore.getInstance(project)
    if (!consentStore.canGetResults) return null
    val pairs = appIdToDomains.flatMap { (appId, domains) -> domains.map { DomainAndAppId(it, appId) } }.distinct()
    val rerun = synchronized(lock) { rerunId }
    val due = synchronized(lock) { pairs.filter { isDalDomainWellFormed(it.domain) && lastAttemptRerun[it] != rerun } }
    if (due.isNotEmpty()) {
      val summaries = runWebChecks(due)
      synchronized(lock) {
        for (pair in due) lastAttemptRerun[pair] = maxOf(rerun, lastAttemptRerun[pair] ?: rerun)
        for ((pair, summary) in summaries) {
          latest[pair]?.takeIf { it.rerunId < rerun }?.let { earlier[pair] = it }
          latest[pair] = WebAssociationRecord(summary, rerun)
        }
      }
    }
    if (!consentStore.canGetResults) return null
    return synchronized(lock) {
      pairs.filter { isDalDomainWellFormed(it.domain) }.associateWith { pair ->
        val record = latest[pair]
        if (record != null && record.rerunId >= rerun) WebAssociationRecentAndCached(record, earlier[pair])
        else WebAssociationRecentAndCached(null, record)
      }
    }
  }

  /** Results of the pairs the service answered for; none when the call fails. */
  private suspend fun runWebChecks(pairs: List<DomainAndAppId>): Map<DomainAndAppId, WebCheckSummary> {
    val reply =
      try {
        client.call(
          "webChecks",
          mapOf("checks" to pairs.map { mapOf("domain" to it.domain, "packageName" to it.applicationId) }),
        )
      } catch (e: IOException) {
        LOG.warn("Web checks failed for ${pairs.size} domain(s): ${e.message}")
        return emptyMap()
      }
    return reply.path("results").associate { result ->
      DomainAndAppId(result.path("domain").asText(), result.path("packageName").asText()) to
        WebCheckSummary(
          WebCheckStatus.SUCCESS,
          result.path("checks").map {
            WebAssociationCheckResult(
              enumOrUnrecognized<AssetLinksCheckName>(it.path("name").asText()),
              enumOrUnrecognized<AssetLinksCheckResultType>(it.path("result").asText()),
            )
          },
          result.path("debugMessage").asText(""),
        )
    }
  }

  companion object {
    private val LOG = Logger.getInstance(WebAssociationStore::class.java)
    private val DOMAIN_LABEL = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")

    @JvmStatic
    fun getInstance(project: Project): WebAssociationStore = project.getService(WebAssociationStore::class.java)

    /**
     * A domain the service can check: two or more dot-separated labels of letters, digits and
     * inner hyphens (no scheme, port, path, wildcard or spaces).
     */
    @JvmStatic
    fun isDalDomainWellFormed(domain: String): Boolean {
      val labels = domain.split('.')
      return domain.length <= 253 && labels.size >= 2 && labels.all { DOMAIN_LABEL.matches(it) }
    }
  }
}
