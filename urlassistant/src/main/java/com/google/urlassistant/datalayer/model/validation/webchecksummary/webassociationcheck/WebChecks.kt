package com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck

import com.google.urlassistant.proto.AssetLinksCheckName
import com.google.urlassistant.proto.AssetLinksCheckResultType

/** Whether the web checks of a domain could run. */
enum class WebCheckStatus {
  SUCCESS,
  RPC_FAILURE;

  /** True when the checks could not run, so the user should be told the domain has no results. */
  fun needsUserNotification(): Boolean = this != SUCCESS
}

/** The web (asset-links) check results of one domain for one application id. */
data class WebCheckSummary(
  val webCheckStatus: WebCheckStatus,
  val webAssociationCheckResults: List<WebAssociationCheckResult>,
  val debugMessage: String = "",
) {
  val totalFailedWebAssociationChecks: Int
    get() = webAssociationCheckResults.count { !it.isCheckPassed }
}

data class WebAssociationCheckResult(
  val checkName: AssetLinksCheckName,
  val checkStatus: AssetLinksCheckResultType,
) {
  val isCheckPassed: Boolean
    get() = checkStatus == AssetLinksCheckResultType.PASSED
}

/** How many of the project's links use one domain. */
data class WebAssociationMeta(val totalAffectedAppLinks: Int)
