package com.google.urlassistant.datalayer.model.validation.appchecksummary

import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckResult
import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebAssociationCheckResult

/** Results of the checks run on one link, with the time they ran. */
data class AppCheckSummary(
  val totalPassedIntentFilterChecks: Int,
  val totalFailedIntentFilterChecks: Int,
  val intentFilterCheckResults: List<IntentFilterCheckResult>,
  val totalPassedWebChecks: Int,
  val totalFailedWebChecks: Int,
  val webCheckResults: List<WebAssociationCheckResult>,
  val checkExecutionEpochTimeMillis: Long,
)
