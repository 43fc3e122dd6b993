/*
 * Decides whether a link passes the request's optional issue-count bounds. Each of the four bounds
 * applies only when it is set, so a request with no filter accepts every link.
 */
package com.google.urlassistant.datalayer.feature.listlinks

internal class LinkFilterPredicate(
  private val request: ListLinksRequest): (LinkInfo) -> Boolean {

  override fun invoke(linkInfo: LinkInfo): Boolean {
    val failedAppChecks = linkInfo.appCheckSummary.totalFailedIntentFilterChecks
    val failedWebChecks = linkInfo.webCheckSummary?.totalFailedWebAssociationChecks

    val minAppIssues = request.filter?.minAppIssues
    val maxAppIssues = request.filter?.maxAppIssues

    val minWebIssues = request.filter?.minWebIssues
    val maxWebIssues = request.filter?.maxWebIssues

    // The bounds are inclusive, so with minAppIssues 2 a link with exactly 2 failed app checks
    // passes. When either web bound is set, a link whose web check summary is null always fails,
    // even against maxWebIssues 5.
    return !(minAppIssues != null && failedAppChecks < minAppIssues)
        && !(maxAppIssues != null && failedAppChecks > maxAppIssues)
        && !(minWebIssues != null && (failedWebChecks == null || failedWebChecks < minWebIssues))
        && !(maxWebIssues != null && (failedWebChecks == null || failedWebChecks > maxWebIssues))
  }
}
