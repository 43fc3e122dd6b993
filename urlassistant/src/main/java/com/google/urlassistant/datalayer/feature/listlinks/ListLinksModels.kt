package com.google.urlassistant.datalayer.feature.listlinks

import com.google.urlassistant.datalayer.model.LinkType
import com.google.urlassistant.datalayer.model.intentfilter.ActivityConfig
import com.google.urlassistant.datalayer.model.intentfilter.IntentFilterConfig
import com.google.urlassistant.datalayer.model.validation.appchecksummary.AppCheckSummary
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.SingleLinkDataTagConfig
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebAssociationMeta
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckStatus
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckSummary

/** The attributes links can be sorted by. */
enum class SortableAttribute {
  SCHEME,
  HOST,
  RAW_PATH,
  ACTIVITY_NAME,
  INTENT_FILTER_ISSUES_COUNT,
  WEB_ISSUES_COUNT,
  AFFECTED_LINKS_PER_DOMAIN,
}

enum class OrderDirection {
  ASCEND,
  DESCEND,
}

data class OrderBy(val column: SortableAttribute, val direction: OrderDirection)

/** Links with the most intent-filter issues come first. */
val DEFAULT_LIST_LINKS_ORDER: OrderBy = OrderBy(SortableAttribute.INTENT_FILTER_ISSUES_COUNT, OrderDirection.DESCEND)

/** A request without a page size reads every link. */
const val DEFAULT_PAGE_SIZE: Int = Int.MAX_VALUE

/**
 * Which links to list and in what order. [searchText] keeps the links whose interpreted URL
 * pattern or activity name contains it, ignoring case; empty keeps all.
 */
data class ListLinksRequest(
  val sort: OrderBy = DEFAULT_LIST_LINKS_ORDER,
  val searchText: String = "",
  val filter: LinkFilter? = null,
  val pageOffset: Long = 0,
  val pageSize: Int = DEFAULT_PAGE_SIZE,
  val forceRerunAppChecks: Boolean = false,
  val forceRerunWebChecks: Boolean = false,
)

/** Inclusive bounds on a link's failed app (intent-filter) and web checks; null bounds are not applied. */
data class LinkFilter(
  val maxAppIssues: Int? = null,
  val minAppIssues: Int? = null,
  val maxWebIssues: Int? = null,
  val minWebIssues: Int? = null,
) {
  /** The app-check bounds alone. */
  fun matches(linkInfo: LinkInfo): Boolean =
    LinkFilterPredicate(ListLinksRequest(filter = copy(maxWebIssues = null, minWebIssues = null)))(linkInfo)

  /** The web-check bounds alone; a link without web results fails any set bound. */
  fun matchesWebIssues(linkInfo: LinkInfo): Boolean =
    LinkFilterPredicate(ListLinksRequest(filter = copy(maxAppIssues = null, minAppIssues = null)))(linkInfo)
}

/**
 * One page of links. [nextPageOffset] is -1 when no link follows the page;
 * [domainsToWebCheckFailureStatus] holds the domains on the page whose web checks could not run.
 */
data class ListLinksResponse(
  val nextPageOffset: Long,
  val links: List<LinkInfo>,
  val appCheckExecutionEpochTimeMillis: Long,
  val domainsToWebCheckFailureStatus: Map<String, WebCheckStatus>,
  val noDomainChecksPerformed: Boolean,
)

/** One link of the project with its checks and where its intent filter is declared. */
data class LinkInfo(
  val interpretedUrlPattern: String,
  val singleLinkDataTagConfig: SingleLinkDataTagConfig,
  val type: LinkType,
  val notInNonuniqueLinks: Lazy<Boolean>,
  val appCheckSummary: AppCheckSummary,
  val webCheckSummary: WebCheckSummary?,
  val webAssociationMeta: WebAssociationMeta?,
  val activityConfig: ActivityConfig,
  val intentFilterConfig: IntentFilterConfig,
  val manifestFileLocation: String,
  val intentFilterStartOffset: Int,
  val intentFilterEndOffset: Int,
) {
  fun withWebSummary(webCheckSummary: WebCheckSummary?): LinkInfo = copy(webCheckSummary = webCheckSummary)

  fun matchesSearchText(searchText: String): Boolean =
    interpretedUrlPattern.contains(searchText, ignoreCase = true) ||
      activityConfig.activityName.contains(searchText, ignoreCase = true)
}
