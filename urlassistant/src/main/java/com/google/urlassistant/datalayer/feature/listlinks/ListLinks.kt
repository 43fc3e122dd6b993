/*
 * Builds one page of the deep links declared in a project's Android manifests, with validation
 * results for each link. listLinks walks each application id's manifest and intent filter, skips
 * filters with MIME types or no data, and runs tag, scheme, host and path checks. Each surviving
 * filter becomes a LinkEnumerationHelper; these are sorted, expanded into LinkInfo objects through
 * a lazy sequence, filtered, and cut to the requested page. Web association data is fetched before
 * the walk only when sorting or filtering needs web issue counts, and otherwise only for the
 * domains on the page. getAutoVerifiedHosts and getLinkCountByDomain supply project-wide host data
 * shared by every helper, and buildAppCheckSummary turns one link's check results into pass and
 * fail counts.
 */
package com.google.urlassistant.datalayer.feature.listlinks

import com.android.SdkConstants
import com.android.annotations.concurrency.WorkerThread
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.google.urlassistant.datalayer.db.WebAssociationRecentAndCached
import com.google.urlassistant.datalayer.db.WebAssociationStore
import com.google.urlassistant.datalayer.feature.getApplicationIdManifestDomPairs
import com.google.urlassistant.datalayer.feature.getApplicationIdsToDomains
import com.google.urlassistant.datalayer.feature.getDataTagAttributesResolvingStringReferences
import com.google.urlassistant.datalayer.feature.getDataTagsConfig
import com.google.urlassistant.datalayer.feature.getIntentFilters
import com.google.urlassistant.datalayer.feature.getManifestDoms
import com.google.urlassistant.datalayer.feature.isNullOrNumeric
import com.google.urlassistant.datalayer.feature.isValidPort
import com.google.urlassistant.datalayer.feature.isWebScheme
import com.google.urlassistant.datalayer.model.DomainAndAppId
import com.google.urlassistant.datalayer.model.intentfilter.IntentFilterConfig
import com.google.urlassistant.datalayer.model.validation.appchecksummary.AppCheckSummary
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckResult
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.PathType
import com.google.urlassistant.datalayer.model.validation.subchecks.HostAndPortCheckName
import com.google.urlassistant.datalayer.model.validation.subchecks.HostAndPortCheckResult
import com.google.urlassistant.datalayer.model.validation.subchecks.IntentFilterTagCheckName
import com.google.urlassistant.datalayer.model.validation.subchecks.IntentFilterTagCheckResult
import com.google.urlassistant.datalayer.model.validation.subchecks.PathCheckName
import com.google.urlassistant.datalayer.model.validation.subchecks.PathCheckResult
import com.google.urlassistant.datalayer.model.validation.subchecks.SchemeCheckName
import com.google.urlassistant.datalayer.model.validation.subchecks.SchemeCheckResult
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebAssociationMeta
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckStatus
import com.google.urlassistant.proto.AssetLinksCheckName
import com.google.urlassistant.util.UsageTrackerUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import org.jetbrains.android.dom.manifest.IntentFilter
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.kotlin.cli.common.toBooleanLenient
import java.util.Locale

/**
 * Attribute names read from the intent-filter tag in the Android namespace.
 */
private const val ORDER = "order"
private const val PRIORITY = "priority"
private val checksNeedingJsonGeneration =
  setOf(
    AssetLinksCheckName.APP_IDENTIFIER,
    AssetLinksCheckName.FINGERPRINT,
    AssetLinksCheckName.EXISTENCE
  )

/**
 * Must run off the UI thread; every PSI read below is wrapped in runReadAction, and cancellation
 * is checked once before the manifest walk and again for each intent filter.
 */
@WorkerThread
suspend fun listLinks(
  request: ListLinksRequest,
  project: Project,
  parentDisposable: Disposable,
  progressIndicator: ProgressIndicator? = null
): ListLinksResponse {
  val domainStore = WebAssociationStore.getInstance(project)
  // Runs before either web association fetch in this call, so a forced rerun is started before any
  // web results are requested.
  if (request.forceRerunWebChecks) domainStore.startNewRerun()
  val sortOrder = request.sort
  val applicationIdToManifest = getApplicationIdManifestDomPairs(project)
  // Deduplicated so a manifest shared by several application ids feeds its intent filters only
  // once into the project-wide host and uniqueness data.
  val manifests = applicationIdToManifest.map { it.second }.toSet()
  val allIntentFilters = getIntentFilters(manifests)
  // Computed across all manifests, so a host counts as auto-verified if any autoVerify filter in
  // the project declares it.
  val autoVerifiedHosts = getAutoVerifiedHosts(allIntentFilters)
  val linkCountByDomain = getWebAssociationMetaByDomain(project)
  val filesAndActivityConfigs = mutableListOf<LinkEnumerationHelper>()
  // Sorting or filtering by web issue count needs data for every link before paging, so it is
  // fetched up front; otherwise it stays null and only the page's domains are fetched later.
  val webAssociationInfo: Map<DomainAndAppId, WebAssociationRecentAndCached>? =
    if (sortOrder.column == SortableAttribute.WEB_ISSUES_COUNT ||
        request.filter?.minWebIssues != null ||
        request.filter?.maxWebIssues != null) {
      domainStore.getWebAssociationInfosIfPermitted(getApplicationIdsToDomains(project))
    } else null
  progressIndicator?.checkCanceled()
  // Lazy, so NonuniqueLinks runs only if yieldLinkInfos actually reads the value.
  val nonuniqueLinks: Set<String> by lazy { NonuniqueLinks(allIntentFilters)() }
  for ((applicationId, manifest) in applicationIdToManifest) {
    for ((intentFilters, activityConfig) in runReadAction { ActivityConfigsProvider(manifest, applicationId)() }) {
      for (intentFilter in intentFilters) {
        progressIndicator?.checkCanceled()
        val intentTagChecks = mutableListOf<IntentFilterTagCheckResult>()
        val intentFilterSchemeChecks = mutableListOf<SchemeWithChecks>()
        val intentFilterHostChecks = mutableListOf<HostAndPortWithChecks>()
        val intentFilterPathChecks = mutableListOf<PathWithChecks>()
        val dataTagsConfig = getDataTagsConfig(intentFilter)
        // Intent filters with MIME types are not checked
        if (dataTagsConfig.mimeTypes.isNotEmpty()) {
          continue
        }
        val schemes = dataTagsConfig.schemes
        val hosts = dataTagsConfig.hostAndPorts
        val paths = dataTagsConfig.paths.asPairs
        // URL Assistant is only concerned with non-empty URLs associated with the intent filter.
        if (schemes.isEmpty() && hosts.isEmpty() && paths.isEmpty()) {
          continue
        }
        val actions = runReadAction { intentFilter.actions.mapNotNull { it.name.stringValue } }.toSet()
        val categories = runReadAction { intentFilter.categories.mapNotNull { it.name.stringValue } }.toSet()
        // A filter without an XML tag is skipped, because the file path and text offsets below
        // come from that tag.
        val xmlTag = intentFilter.xmlTag ?: continue
        val order = runReadAction { xmlTag.getAttributeValue(ORDER, SdkConstants.ANDROID_URI) }
        val priority = runReadAction { xmlTag.getAttributeValue(PRIORITY, SdkConstants.ANDROID_URI) }
        val autoVerify = runReadAction {
          // Null when the attribute is absent; otherwise parsed leniently into a Boolean.
          xmlTag.getAttributeValue("autoVerify", SdkConstants.ANDROID_URI)?.toBooleanLenient()
        }
        val filterConfig = IntentFilterConfig(order, priority, actions, categories, autoVerify)
        // Every checked filter gets ACTION_VIEW, DEFAULT_CATEGORY and BROWSABLE results; ORDER and
        // PRIORITY results are added only when those attributes are present.
        intentTagChecks.add(
          IntentFilterTagCheckResult(
            IntentFilterTagCheckName.ACTION_VIEW,
            "android.intent.action.VIEW" in actions
          )
        ) // All should have an action-view
        intentTagChecks.add(
          IntentFilterTagCheckResult(
            IntentFilterTagCheckName.DEFAULT_CATEGORY,
            "android.intent.category.DEFAULT" in categories
          )
        ) // All deeplink/applinks need default category
        intentTagChecks.add(
          IntentFilterTagCheckResult(
            IntentFilterTagCheckName.BROWSABLE,
            "android.intent.category.BROWSABLE" in categories
          )
        )
        if (filterConfig.order != null) {
          intentTagChecks.add(
            IntentFilterTagCheckResult(IntentFilterTagCheckName.ORDER, filterConfig.order.isNullOrNumeric())
          )
        }
        if (filterConfig.priority != null) {
          intentTagChecks.add(
            IntentFilterTagCheckResult(
              IntentFilterTagCheckName.PRIORITY,
              filterConfig.priority.isNullOrNumeric()
            )
          )
        }

        for (scheme in schemes) {
          // A blank scheme string fails EXISTENCE but is still listed with its checks.
          val checkList = mutableListOf(SchemeCheckResult(SchemeCheckName.EXISTENCE, scheme.isNotBlank()))
          if (scheme.isWebScheme()) {
            // Passes if any host entry in the same filter has a non-null host, not necessarily one
            // paired with this scheme.
            checkList.add(SchemeCheckResult(SchemeCheckName.WEB_SCHEME_HAS_HOST, hosts.any { it.host != null }))
          }
          intentFilterSchemeChecks.add(SchemeWithChecks(scheme, checkList))
        }

        for (hostAndPort in hosts) {
          val host = hostAndPort.host
          val port = hostAndPort.port
          val checksList = mutableListOf<HostAndPortCheckResult>()
          // Lowercased with Locale.ROOT to match the lowercased set from getAutoVerifiedHosts; a
          // null host never matches.
          checksList.add(
            HostAndPortCheckResult(
              HostAndPortCheckName.AUTO_VERIFY,
              host?.lowercase(Locale.ROOT) in autoVerifiedHosts
            )
          )
          // The port check is added only when a port is declared.
          if (port != null) {
            checksList.add(
              HostAndPortCheckResult(HostAndPortCheckName.PORT, isValidPort(port))
            )
          }
          intentFilterHostChecks.add(HostAndPortWithChecks(hostAndPort, checksList))
        }

        for (path in paths) {
          val checksList = mutableListOf<PathCheckResult>()
          // Passes whenever the filter declares any host at all.
          checksList.add(
            PathCheckResult(
              PathCheckName.PATH_HAS_HOST,
              hosts.isNotEmpty()
            )
          )
          when (path.first) {
            PathType.EXACT ->
              checksList.add(
                PathCheckResult(
                  PathCheckName.PROPERLY_FORMED_PATH,
                  path.second.startsWith("/")
                )
              )
            PathType.PREFIX ->
              checksList.add(
                PathCheckResult(
                  PathCheckName.PROPERLY_FORMED_PATH_PREFIX,
                  path.second.startsWith("/")
                )
              )
            PathType.PATTERN ->
              checksList.add(
                PathCheckResult(
                  PathCheckName.PROPERLY_FORMED_PATH_PATTERN,
                  path.second.startsWith("/") || path.second.startsWith(".*")
                )
              )
            // Other path types get no format check
            else -> {}
          }
          intentFilterPathChecks.add(PathWithChecks(path.first, path.second, checksList))
        }
        // The path and both offsets are read in one read action, so they describe the same state
        // of the tag.
        val (filePath, startOffset, endOffset) = runReadAction {
          Triple(xmlTag.containingFile?.virtualFile?.path, xmlTag.textRange.startOffset, xmlTag.textRange.endOffset)
        }
        // One helper per surviving intent filter; the individual links are expanded from it later
        // by yieldLinkInfos.
        filesAndActivityConfigs.add(
          LinkEnumerationHelper(
            linkCountByDomain,
            webAssociationInfo,
            autoVerifiedHosts,
            filePath!!,
            activityConfig,
            startOffset,
            endOffset,
            filterConfig,
            intentTagChecks,
            intentFilterSchemeChecks,
            intentFilterHostChecks,
            intentFilterPathChecks,
            sortOrder
          )
        )
      }
    }
  }

  val attributeToSortByDelegate =
    attributeToSortBy(sortOrder, webAssociationInfo, linkCountByDomain)
  val interpretedUrlPatternFallbackSort = { urlPattern: String? -> InterpretedUrlPattern(urlPattern) }
  // A null path type sorts after every real one, because Int.MAX_VALUE exceeds any enum ordinal.
  val pathTypeFallbackSort = { pathType: PathType? -> pathType?.ordinal ?: Int.MAX_VALUE }

  // Activity name sorting has its own sequence; every other column goes through
  // sortedLinkSpecificationSequence with the URL pattern and path type fallback keys.
  val linkSpecificationSequence = if (sortOrder.column == SortableAttribute.ACTIVITY_NAME) {
    sequence { yieldAll(activityNameSequence(sortOrder, filesAndActivityConfigs)) }
  }
  else {
    sequence {
      yieldAll(
        sortedLinkSpecificationSequence(sortOrder, attributeToSortByDelegate, interpretedUrlPatternFallbackSort, pathTypeFallbackSort, filesAndActivityConfigs)
      )
    }
  }
  // The sequence is lazy, so links are built and filtered only as the paging loop pulls them, and
  // the loop stops one link past the page.
  val sequenceWithoutPagination =
    sequence {
        yieldLinkInfos(linkSpecificationSequence, webAssociationInfo, linkCountByDomain, lazy { nonuniqueLinks })
      }
      .filter { linkInfo -> request.filter?.matches(linkInfo) ?: true }
      .filter { linkInfo -> request.filter?.matchesWebIssues(linkInfo) ?: true }
      .filter { linkInfo -> linkInfo.matchesSearchText(request.searchText) }

  // Example: with pageOffset 20 and pageSize 10, indexes 20 to 29 are kept; reaching index 30 sets
  // hasMorePages, and 30 is returned as the next offset.
  val nextPageStartIndex = request.pageOffset + request.pageSize
  var hasMorePages = false
  val uniqueDomains = LinkedHashSet<String>()
  val domainsByAppId = LinkedHashMap<String, MutableSet<String>>()
  val curPageLinksWithoutWebSummary = ArrayList<LinkInfo>()

  for ((index, linkInfo) in sequenceWithoutPagination.withIndex()) {
    if (index >= nextPageStartIndex) {
      hasMorePages = true
      break
    }
    if (index >= request.pageOffset) {
      curPageLinksWithoutWebSummary.add(linkInfo)
      val applicationId = linkInfo.activityConfig.applicationId
      // Every application id on the page gets an entry, even when its links have no host.
      val domains = domainsByAppId.getOrPut(applicationId) { LinkedHashSet() }
      // Retrieve domain information
      linkInfo.singleLinkDataTagConfig.rawHost?.let {
        domains.add(it)
        uniqueDomains.add(it)
      }
    }
  }

  // Reuses the up-front data when it was fetched; otherwise asks only for the domains seen on this
  // page, grouped by application id.
  val pageWebAssociationInfo =
    webAssociationInfo
      ?: domainStore.getWebAssociationInfosIfPermitted(
        domainsByAppId
      )
  val domainToWebCheckStatus =
    pageWebAssociationInfo?.let {
      // A domain with no recent web check summary is reported as RPC_FAILURE.
      it.map { (domainAndAppId, webAssociationRecentAndCached) ->
          val status =
            webAssociationRecentAndCached.recent?.webCheckSummary?.webCheckStatus
              ?: WebCheckStatus.RPC_FAILURE
          Pair(domainAndAppId, status)
        }
    }

  // Drawn only from this page's domains; these are excluded from the all-failing comparison in the
  // response.
  val invalidDomains =
    domainsByAppId.values
      .flatten()
      .filterNot { WebAssociationStore.isDalDomainWellFormed(it) }
      .toSet()

  // Only filled when the consent store allows results and web data is available. The map is keyed
  // by domain alone, so when two application ids share a domain, the status of the later entry
  // wins.
  val failedDomains =
    if (DalApisConsentStore.getInstance(project).canGetResults && domainToWebCheckStatus != null)
      domainToWebCheckStatus
        .filter { (_, status: WebCheckStatus) -> status.needsUserNotification() }
        .associate { (domainAndAppId, status) ->
          Pair(domainAndAppId.domain, status)
        }
    else emptyMap()

  // Links without a host pass through unchanged; the others get the summary for their host and
  // application id, which may be null.
  val curPageLinks =
    curPageLinksWithoutWebSummary.map { linkInfo ->
      val host = linkInfo.singleLinkDataTagConfig.rawHost
      if (host == null) linkInfo
      else {
        val domainAndAppId = DomainAndAppId(host, linkInfo.activityConfig.applicationId)
        val summary = pageWebAssociationInfo?.get(domainAndAppId)?.webCheckSummary
        linkInfo.withWebSummary(summary)
      }
    }
  UsageTrackerUtils.log(project, AppLinksEventBuilder(project))
  // Example for the last argument: page domains {a, b, c} with c malformed and failures for {a, b,
  // x} give an intersection of {a, b}, which equals {a, b, c} minus {c}, so the result is true; if
  // only a had failed, the result would be false.
  return ListLinksResponse(
    if (hasMorePages) nextPageStartIndex.toLong()
    else -1L,
    curPageLinks,
    System.currentTimeMillis(),
    failedDomains,
    // Web features are hidden when every well-formed domain on this page is failing. The failures
    // may cover every project domain, so only this page's are compared.
    (failedDomains.keys intersect uniqueDomains).let { it.isNotEmpty() && (uniqueDomains - invalidDomains) == it }
  )
}

/**
 * Keeps only filters whose autoVerify attribute parses as true and whose schemes are all web
 * schemes; a filter with no scheme passes that test because all() is true on an empty list. The
 * hosts of the kept filters are then lowercased into one set.
 */
@WorkerThread
@VisibleForTesting
fun getAutoVerifiedHosts(intentFilters: Collection<IntentFilter>): Set<String> =
  intentFilters
    .filter { xml -> // Only intent filters with autoVerify enabled
      runReadAction {
          xml.xmlTag?.getAttributeValue(
            "autoVerify",
            SdkConstants.ANDROID_URI
          )
        }
        ?.toBooleanLenient() ?: false
    }
    .filter { xml -> // Check that all schemes being considered are web schemes
      getDataTagAttributesResolvingStringReferences(xml, "scheme").all {
        it.isWebScheme()
      }
    }
    .flatMap { xml -> getDataTagAttributesResolvingStringReferences(xml, "host") }
    .map { it.lowercase(Locale.ROOT) }
    .toSet()

/**
 * Host checks count as intent-filter results only for a web scheme, but they always join the data
 * tag results. Passed equals total minus failed. For example, three tag checks with one failure
 * plus four data tag checks with none give 6 passed and 1 failed. The web check fields are left at
 * zero and empty.
 */
internal fun buildAppCheckSummary(
  intentFilterChecks: List<IntentFilterTagCheckResult>,
  schemeChecks: SchemeWithChecks,
  hostChecks: List<HostAndPortCheckResult>,
  pathChecks: List<PathCheckResult>
): AppCheckSummary {
  val mappedFilterTags = intentFilterChecks.map { it.toIntentFilterCheckResult() }
  val mappedHost = if (schemeChecks.scheme.isWebScheme()) {
    // Host checks whose conversion yields null are dropped.
    hostChecks.mapNotNull { it.toIntentFilterCheckResult() }
  } else listOf()
  val mappedFilterTagsAndHost = mappedFilterTags + mappedHost
  // append the non-null checks results
  val checkList = (schemeChecks.checks + hostChecks + pathChecks).mapNotNull { it.toDataTagCheckResult() }
  val numFilterTagChecksFailed = mappedFilterTagsAndHost.count { !it.isCheckPassed }
  val numDataTagChecksFailed = checkList.count { !it.isCheckPassed }
  val numFilterTagAndDataTagChecksFailed = numFilterTagChecksFailed + numDataTagChecksFailed
  // Data tag results are folded into the same list as the tag results.
  val intentFilterCheckResults = mappedFilterTagsAndHost + DataTagCheckResult.toIntentFilterCheckResult(checkList)
  val passedCount =
    mappedFilterTagsAndHost.size + checkList.size - numFilterTagAndDataTagChecksFailed
  return AppCheckSummary(
    passedCount,
    numFilterTagAndDataTagChecksFailed,
    intentFilterCheckResults,
    0,
    0,
    emptyList(),
    System.currentTimeMillis()
  )
}

/**
 * This function returns a map between domains and the number of links declared for them.
 */
@WorkerThread
private fun getWebAssociationMetaByDomain(project: Project): Map<String, WebAssociationMeta> {
  // Wraps each host's link count from getLinkCountByDomain.
  return getLinkCountByDomain(project).mapValues { (_, value) ->
    WebAssociationMeta(value)
  }
}

/**
 * This function returns a mapping between a host name and the corresponding number of links
 * declared for it in the project's manifests.
 */
@WorkerThread
private fun getLinkCountByDomain(project: Project): Map<String, Int> {
  // Reads the project's manifests again through getManifestDoms instead of reusing the list built
  // in listLinks.
  val allIntentFilterTags = getIntentFilters(getManifestDoms(project))
  val hostLinkCounts =
    allIntentFilterTags.flatMap { xml ->
      val dataTagsConfig = getDataTagsConfig(xml)
      // Intent filters without deep links contribute no links
      if (!dataTagsConfig.hasDeeplink) {
        listOf()
      } else {
        // Each host's count is max(1, web scheme count) times max(1, path count). For example,
        // http and https with three paths give 6, and a single custom scheme with no paths gives
        // 1.
        getDataTagAttributesResolvingStringReferences(xml, "host").map { host ->
          val linkCount =
            Math.max(
                1,
                dataTagsConfig.schemes.count { schemeName -> schemeName.isWebScheme() }
              ) * Math.max(1, dataTagsConfig.paths.size)
          Pair(host.lowercase(), linkCount)
        }
      }
    }
  // Counts for the same host are summed across filters; for example, 6 from one filter and 2 from
  // another give 8.
  return hostLinkCounts.groupingBy { it.first }.fold(0) { acc, e -> acc + e.second }
}
