package com.google.urlassistant.ui.models.digitalassetlink

/**
 * The asset-links JSON served by a domain ([dalFromDomain], if it could be fetched) next to the generated one,
 * with the problems found while fetching the served file. Equal contents make equal comparisons.
 */
data class DalComparison(
  val dalFromDomain: String?,
  val generatedDal: String?,
  val errorMessages: List<String>,
)
