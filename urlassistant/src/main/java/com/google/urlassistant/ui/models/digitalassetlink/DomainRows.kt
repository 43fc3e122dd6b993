package com.google.urlassistant.ui.models.digitalassetlink

import com.google.urlassistant.datalayer.model.validation.webchecksummary.webassociationcheck.WebCheckSummary
import com.google.urlassistant.proto.GenerateAssetLinksDomainResponse

/** A domain for which new asset-links JSON was generated and can be saved. */
data class DomainRowWithNewJson(
  val domain: String,
  val webCheckSummary: WebCheckSummary,
  val generatedJsonResponse: GenerateAssetLinksDomainResponse,
  val applicationId: String,
  val displayApplicationId: Boolean,
) {
  /** The domain, followed by the application ID when the domain is used by several of them. */
  val displayString: String
    get() = if (displayApplicationId) "$domain ($applicationId)" else domain
}

/** A domain with failed web checks that generating JSON cannot fix. */
data class DomainRowNeedingManualFixing(
  val domain: String,
  val webCheckSummary: WebCheckSummary,
  val applicationId: String,
  val displayApplicationId: Boolean,
) {
  val displayString: String
    get() = if (displayApplicationId) "$domain ($applicationId)" else domain
}
