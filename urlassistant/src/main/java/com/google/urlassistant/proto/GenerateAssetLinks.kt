/*
 * Carries a request for generated asset-links JSON and the per-domain answer to it. A request can
 * only be made through Builder, which collects a package name, domains and relations. Builder
 * copies its lists when build is called. Each response entry pairs one domain's fetch status and
 * warnings with the status of its JSON, the fetched text and the generated text.
 */
package com.google.urlassistant.proto

/** Asks for asset-links JSON for [packageName] on each of [domainsList]. */
class GenerateAssetLinksRequest private constructor(
  val packageName: String,
  val domainsList: List<String>,
  val relationsList: List<Relation>,
) {
  class Builder internal constructor() {
    /**
     * Stays an empty string when setPackageName is never called, and build still succeeds then.
     */
    private var packageName = ""
    private val domains = mutableListOf<String>()
    private val relations = mutableListOf<Relation>()

    fun setPackageName(value: String) = apply { packageName = value }

    fun addDomains(value: String) = apply { domains += value }

    fun addAllDomains(values: Iterable<String>) = apply { domains += values }

    fun addRelations(value: Relation) = apply { relations += value }

    /**
     * toList copies both lists, so calls made on the builder after build leave requests already
     * built unchanged.
     */
    fun build() = GenerateAssetLinksRequest(packageName, domains.toList(), relations.toList())
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}

/** One [GenerateAssetLinksDomainResponse] per requested domain, in request order. */
class GenerateAssetLinksResponse internal constructor(val domainsList: List<GenerateAssetLinksDomainResponse>)

/** The live asset-links file of [domain] as fetched, and the JSON generated from it. */
class GenerateAssetLinksDomainResponse internal constructor(
  val domain: String,
  val fetchStatus: FetchStatus,
  val fetchWarningsList: List<FetchWarning>,
  val jsonStatus: JsonStatus,
  val fetchedContent: String,
  val generatedContent: String,
) {
  val fetchWarningsCount: Int
    get() = fetchWarningsList.size

  /**
   * Index access in the style of generated code; an index outside 0 until fetchWarningsCount
   * throws.
   */
  fun getFetchWarnings(index: Int): FetchWarning = fetchWarningsList[index]

  enum class FetchStatus { FETCH_STATUS_UNSPECIFIED, FETCH_STATUS_SUCCEEDED, FETCH_STATUS_FAILED, UNRECOGNIZED }

  enum class FetchWarning {
    FETCH_WARNING_UNSPECIFIED,
    FETCH_WARNING_INCORRECT_CONTENT_TYPE,
    FETCH_WARNING_URL_REDIRECTED,
    FETCH_WARNING_INVALID_SSL_CERTIFICATE,
    UNRECOGNIZED,
  }

  enum class JsonStatus {
    JSON_STATUS_UNSPECIFIED,
    JSON_STATUS_VALID,
    JSON_STATUS_FIXED,
    JSON_STATUS_EMPTY,
    JSON_STATUS_INVALID_SYNTAX,
    JSON_STATUS_INVALID_SCHEMA,
    UNRECOGNIZED,
  }
}
