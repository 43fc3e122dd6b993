package com.google.urlassistant.datalayer.feature.listlinks

/**
 * Keeps a link when its failed-check counts fall inside the request's inclusive bounds.
 */
internal class LinkFilterPredicate(
  private val request: ListLinksRequest): (LinkInfo) -> Boolean {

  override fun invoke(it: LinkInfo): Boolean {
    val appIfChecks = it.appCheckSummary.totalFailedIntentFilterChecks
    val webChecks = it.webCheckSummary?.totalFailedWebAssociationChecks

    val minAppIssues = request.filter?.minAppIssues
    val maxAppIssues = request.filter?.maxAppIssues

    val minWebIssues = request.filter?.minWebIssues
    val maxWebIssues = request.filter?.maxWebIssues

    // Each bound applies only when set. A link with no web check results fails any web bound but
    // passes when none is set.
    return !(minAppIssues != null && appIfChecks < minAppIssues)
        && !(maxAppIssues != null && appIfChecks > maxAppIssues)
        && !(minWebIssues != null && (webChecks == null || webChecks < minWebIssues))
        && !(maxWebIssues != null && (webChecks == null || webChecks > maxWebIssues))
  }
}
