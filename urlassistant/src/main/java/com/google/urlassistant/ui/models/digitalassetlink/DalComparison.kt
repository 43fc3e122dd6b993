package com.google.urlassistant.ui.models.digitalassetlink

/** The asset-links JSON served by a domain (if it could be fetched) next to the generated one, with the fetch problems. */
data class DalComparison(
  val dalFromDomain: String?,
  val generatedDal: String?,
  val errorMessages: List<String>,
)
