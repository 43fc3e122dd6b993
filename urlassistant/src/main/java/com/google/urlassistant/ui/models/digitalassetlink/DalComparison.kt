package com.google.urlassistant.ui.models.digitalassetlink

/**
 * The asset-links JSON served by a domain next to the generated one, with the problems found while
 * fetching the served file. Equal contents make equal comparisons.
 */
data class DalComparison(
  private val remoteContent: String?,
  private val localContent: String?,
  val errorMessages: List<String>,
) {
  /** The JSON currently served by the domain, if it could be fetched. */
  val dalFromDomain: String?
    get() = remoteContent

  /** The generated JSON. */
  val generatedDal: String?
    get() = localContent
}
