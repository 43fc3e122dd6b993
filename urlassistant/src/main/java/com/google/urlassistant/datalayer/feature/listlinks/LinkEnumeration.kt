package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.db.WebAssociationRecentAndCached
import com.google.urlassistant.datalayer.feature.isWebScheme
import com.google.urlassistant.datalayer.model.DomainAndAppId
import com.google.urlassistant.datalayer.model.HostAndPort
import com.google.urlassistant.datalayer.model.intentfilter.ActivityConfig
import com.google.urlassistant.datalayer.model.intentfilter.IntentFilterConfig
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.PathType
import com.google.urlassistant.datalayer.model.validation.subchecks.HostAndPortCheckName
import com.google.urlassistant.datalayer.model.validation.subchecks.HostAndPortCheckResult
import com.google.urlassistant.datalayer.model.validation.subchecks.IntentFilterTagCheckResult
import com.google.urlassistant.datalayer.model.validation.subchecks.PathCheckResult
import com.google.urlassistant.datalayer.model.validation.subchecks.SchemeCheckName
import com.google.urlassistant.datalayer.model.validation.subchecks.SchemeCheckResult
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebAssociationMeta
import java.util.IdentityHashMap

/** One scheme of an intent filter with its checks; a null scheme stands for a filter without one. */
data class SchemeWithChecks(val scheme: String?, val checks: List<SchemeCheckResult>)

/** One host and port of an intent filter with their checks. */
data class HostAndPortWithChecks(val hostAndPort: HostAndPort, val checks: List<HostAndPortCheckResult>) {
  val host: String?
    get() = hostAndPort.host

  val port: String?
    get() = hostAndPort.port

  val failedAutoVerifyChecks: Int
    get() = checks.count { it.checkName == HostAndPortCheckName.AUTO_VERIFY && !it.isCheckPassed }

  val failedPortChecks: Int
    get() = checks.count { it.checkName == HostAndPortCheckName.PORT && !it.isCheckPassed }
}

/** One path of an intent filter with its checks; [PathType.EMPTY] stands for a filter without paths. */
data class PathWithChecks(val pathType: PathType, val rawPath: String?, val checks: List<PathCheckResult>)

/** One link of an intent filter: a scheme, a host and port, and a path. */
data class LinkSpecification(val scheme: SchemeWithChecks, val hostAndPort: HostAndPortWithChecks, val path: PathWithChecks) {
  val host: String?
    get() = hostAndPort.host

  val port: String?
    get() = hostAndPort.port
}

/** The fallback sort key of links: the interpreted URL pattern in text order, no pattern last. */
data class InterpretedUrlPattern(val urlPattern: String?) : Comparable<InterpretedUrlPattern> {
  override fun compareTo(other: InterpretedUrlPattern): Int =
    when {
      urlPattern == other.urlPattern -> 0
      urlPattern == null -> 1
      other.urlPattern == null -> -1
      else -> urlPattern.compareTo(other.urlPattern)
    }
}

/** One checked intent filter of an activity, with what is needed to enumerate and describe its links. */
class LinkEnumerationHelper(
  val linkCountByDomain: Map<String, WebAssociationMeta>,
  val webAssociationInfo: Map<DomainAndAppId, WebAssociationRecentAndCached>?,
  val autoVerifiedHosts: Set<String>,
  val virtualFilePath: String,
  val activityConfig: ActivityConfig,
  val intentFilterStartOffset: Int,
  val intentFilterEndOffset: Int,
  val intentFilterConfig: IntentFilterConfig,
  val intentFilterChecks: List<IntentFilterTagCheckResult>,
  val schemeChecks: List<SchemeWithChecks>,
  val hostChecks: List<HostAndPortWithChecks>,
  val pathChecks: List<PathWithChecks>,
  val sortOrder: OrderBy,
) {
  /**
   * Every scheme with every host with every path, in declaration order. A missing part is replaced
   * by one placeholder, as [NonuniqueLinks] does, so the filter still yields its links.
   */
  val linkSpecifications: List<LinkSpecification> by lazy {
    schemeChecks.ifEmpty { listOf(SchemeWithChecks(null, listOf(SchemeCheckResult(SchemeCheckName.EXISTENCE, false)))) }
      .flatMap { scheme ->
        hostChecks.ifEmpty { listOf(HostAndPortWithChecks(HostAndPort(null, null), emptyList())) }
          .flatMap { hostAndPort ->
            pathChecks.ifEmpty { listOf(PathWithChecks(PathType.EMPTY, null, emptyList())) }
              .map { path -> LinkSpecification(scheme, hostAndPort, path) }
          }
      }
  }
}

/** The value of the sort column for one link, as the overview table shows it; null when it has none. */
internal fun attributeToSortBy(
  sortOrder: OrderBy,
  webAssociationInfo: Map<DomainAndAppId, WebAssociationRecentAndCached>?,
  linkCountByDomain: Map<String, WebAssociationMeta>,
): (Pair<LinkEnumerationHelper, LinkSpecification>) -> Comparable<*>? =
  when (sortOrder.column) {
    SortableAttribute.SCHEME -> { (_, linkSpec) -> linkSpec.scheme.scheme }
    SortableAttribute.HOST -> { (_, linkSpec) -> linkSpec.host }
    SortableAttribute.RAW_PATH -> { (_, linkSpec) -> linkSpec.path.rawPath }
    SortableAttribute.ACTIVITY_NAME -> { (helper, _) -> helper.activityConfig.activityName }
    SortableAttribute.INTENT_FILTER_ISSUES_COUNT -> { (helper, linkSpec) ->
        buildAppCheckSummary(helper.intentFilterChecks, linkSpec.scheme, linkSpec.hostAndPort.checks, linkSpec.path.checks)
          .totalFailedIntentFilterChecks
      }
    SortableAttribute.WEB_ISSUES_COUNT -> { (helper, linkSpec) ->
        if (linkSpec.scheme.scheme.isWebScheme()) {
          linkSpec.host?.let { host ->
            webAssociationInfo?.get(DomainAndAppId(host, helper.activityConfig.applicationId))
              ?.webCheckSummary
              ?.totalFailedWebAssociationChecks
          }
        } else null
      }
    SortableAttribute.AFFECTED_LINKS_PER_DOMAIN -> { (_, linkSpec) ->
        if (linkSpec.scheme.scheme.isWebScheme()) linkCountByDomain[linkSpec.host?.lowercase()]?.totalAffectedAppLinks else null
      }
  }

/**
 * All links of all helpers, sorted by the sort column in the requested direction (links without a
 * value last), then by interpreted URL pattern, then by path type. Equal links keep their order.
 */
internal fun sortedLinkSpecificationSequence(
  sortOrder: OrderBy,
  attributeToSortBy: (Pair<LinkEnumerationHelper, LinkSpecification>) -> Comparable<*>?,
  interpretedUrlPatternFallbackSort: (String?) -> InterpretedUrlPattern,
  pathTypeFallbackSort: (PathType?) -> Int,
  helpers: List<LinkEnumerationHelper>,
): Sequence<Pair<LinkEnumerationHelper, LinkSpecification>> {
  val links = helpers.flatMap { helper -> helper.linkSpecifications.map { helper to it } }
  val sortKeys = IdentityHashMap<Pair<LinkEnumerationHelper, LinkSpecification>, Comparable<*>?>()
  links.forEach { sortKeys[it] = attributeToSortBy(it) }
  val bySortColumn =
    Comparator<Pair<LinkEnumerationHelper, LinkSpecification>> { a, b ->
      val keyA = sortKeys[a]
      val keyB = sortKeys[b]
      when {
        keyA == null || keyB == null -> compareValues(keyA == null, keyB == null)
        sortOrder.direction == OrderDirection.DESCEND -> compareValues(keyB, keyA)
        else -> compareValues(keyA, keyB)
      }
    }
  return links
    .sortedWith(
      bySortColumn
        .thenBy { interpretedUrlPatternFallbackSort(InterpretedUrlPatternKeySelector(it)) }
        .thenBy { pathTypeFallbackSort(PathTypeKeySelector(it)) }
    )
    .asSequence()
}

/**
 * The links grouped by activity name, the names in the requested direction. Within one activity the
 * links of all its intent filters are merged by interpreted URL pattern, then by fewer failed checks.
 */
internal fun activityNameSequence(
  sortOrder: OrderBy,
  helpers: List<LinkEnumerationHelper>,
): Sequence<Pair<LinkEnumerationHelper, LinkSpecification>> {
  val helpersByName = helpers.groupBy { it.activityConfig.activityName }
  val names = helpersByName.keys.sorted().let { if (sortOrder.direction == OrderDirection.DESCEND) it.reversed() else it }
  val linkOrder = compareBy<Pair<Iterator<LinkSpecification>, LinkSpecification>>(AlphabeticalLinkKey, FailedCheckCount)
  return names.asSequence().flatMap { name ->
    // Each link is paired with the iterator of its own filter's links, which leads back to the filter.
    val helperOfIterator = IdentityHashMap<Iterator<LinkSpecification>, LinkEnumerationHelper>()
    val links = mutableListOf<Pair<Iterator<LinkSpecification>, LinkSpecification>>()
    for (helper in helpersByName.getValue(name)) {
      val iterator = helper.linkSpecifications.iterator()
      helperOfIterator[iterator] = helper
      iterator.forEach { links.add(iterator to it) }
    }
    links.sortedWith(linkOrder).map { (iterator, linkSpec) -> helperOfIterator.getValue(iterator) to linkSpec }
  }
}
