package com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck

enum class IntentFilterCheckName {
  DATA_TAG,
  ACTION_VIEW,
  DEFAULT_CATEGORY,
  BROWSABLE,
  AUTO_VERIFY,
  ORDER,
  PRIORITY,
  NON_REDIRECT_LINK,
  LINK_VALIDATION_TYPE_UNSPECIFIED,
}

/** One intent-filter check; the DATA_TAG check carries the data-tag results it sums up. */
data class IntentFilterCheckResult(
  val checkName: IntentFilterCheckName,
  val isCheckPassed: Boolean,
  val subCheckSummary: SubCheckSummary? = null,
)

data class SubCheckSummary(val dataTagCheckResults: List<DataTagCheckResult>)

enum class DataTagCheckName {
  SCHEME_EXISTENCE,
  HOST_EXISTENCE,
  WEB_SCHEME_HAS_HOST,
  PATH_HAS_HOST,
  PROPERLY_FORMED_PATH,
  PROPERLY_FORMED_PATH_PREFIX,
  PROPERLY_FORMED_PATH_PATTERN,
  PORT,
}

data class DataTagCheckResult(val checkName: DataTagCheckName, val isCheckPassed: Boolean) {
  companion object {
    /** Sums the data-tag results up as one DATA_TAG check that passes only if all of them pass. */
    fun toIntentFilterCheckResult(dataTagCheckResults: List<DataTagCheckResult>): IntentFilterCheckResult =
      IntentFilterCheckResult(
        IntentFilterCheckName.DATA_TAG,
        dataTagCheckResults.all { it.isCheckPassed },
        SubCheckSummary(dataTagCheckResults),
      )
  }
}
