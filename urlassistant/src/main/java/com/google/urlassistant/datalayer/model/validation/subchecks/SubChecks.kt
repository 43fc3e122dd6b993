package com.google.urlassistant.datalayer.model.validation.subchecks

import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckName
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.DataTagCheckResult
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckName
import com.google.urlassistant.datalayer.model.validation.appchecksummary.intentfiltercheck.IntentFilterCheckResult

/** A check on one part of a link (scheme, host and port, path); null when it is no data-tag check. */
sealed interface SubCheckResult {
  val isCheckPassed: Boolean

  fun toDataTagCheckResult(): DataTagCheckResult?
}

enum class IntentFilterTagCheckName {
  ACTION_VIEW,
  DEFAULT_CATEGORY,
  BROWSABLE,
  ORDER,
  PRIORITY,
}

enum class SchemeCheckName {
  EXISTENCE,
  WEB_SCHEME_HAS_HOST,
}

enum class HostAndPortCheckName {
  AUTO_VERIFY,
  PORT,
}

enum class PathCheckName {
  PATH_HAS_HOST,
  PROPERLY_FORMED_PATH,
  PROPERLY_FORMED_PATH_PREFIX,
  PROPERLY_FORMED_PATH_PATTERN,
}

/** Each tag check has the intent-filter check of the same name. */
data class IntentFilterTagCheckResult(val checkName: IntentFilterTagCheckName, val isCheckPassed: Boolean) {
  fun toIntentFilterCheckResult(): IntentFilterCheckResult =
    IntentFilterCheckResult(IntentFilterCheckName.valueOf(checkName.name), isCheckPassed)
}

data class SchemeCheckResult(val checkName: SchemeCheckName, override val isCheckPassed: Boolean) : SubCheckResult {
  override fun toDataTagCheckResult(): DataTagCheckResult =
    DataTagCheckResult(
      when (checkName) {
        SchemeCheckName.EXISTENCE -> DataTagCheckName.SCHEME_EXISTENCE
        SchemeCheckName.WEB_SCHEME_HAS_HOST -> DataTagCheckName.WEB_SCHEME_HAS_HOST
      },
      isCheckPassed,
    )
}

/** The auto-verify check is an intent-filter check; the port check is a data-tag check. */
data class HostAndPortCheckResult(val checkName: HostAndPortCheckName, override val isCheckPassed: Boolean) :
  SubCheckResult {
  fun toIntentFilterCheckResult(): IntentFilterCheckResult? =
    when (checkName) {
      HostAndPortCheckName.AUTO_VERIFY -> IntentFilterCheckResult(IntentFilterCheckName.AUTO_VERIFY, isCheckPassed)
      HostAndPortCheckName.PORT -> null
    }

  override fun toDataTagCheckResult(): DataTagCheckResult? =
    when (checkName) {
      HostAndPortCheckName.AUTO_VERIFY -> null
      HostAndPortCheckName.PORT -> DataTagCheckResult(DataTagCheckName.PORT, isCheckPassed)
    }
}

/** Each path check has the data-tag check of the same name. */
data class PathCheckResult(val checkName: PathCheckName, override val isCheckPassed: Boolean) : SubCheckResult {
  override fun toDataTagCheckResult(): DataTagCheckResult =
    DataTagCheckResult(DataTagCheckName.valueOf(checkName.name), isCheckPassed)
}
