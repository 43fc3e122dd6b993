package com.google.urlassistant.ui.models.digitalassetlink

/** State of one check shown in the asset-links window. */
enum class CheckStatus {
  NOT_CHECKED,
  CHECKING,
  PASSED,
  FAILED,
}
