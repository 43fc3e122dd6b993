// Stand-in for the outside Digital Asset Links service: the web checks, the JSON generation, the URL listing and
// the dynamic-filters lookup, computed from what Sites fetches and the signing keys (see StandInWebService.kt).
package stubs.webservice

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.core.json.JsonReadFeature
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

internal class AssetLinks(private val sites: Sites) {

  /** Each check's name and result, in the order run, and a message on what was found. */
  class CheckResult(val checks: List<Pair<String, String>>, val debugMessage: String)

  /** An asset-links file: a JsonStatus name, its well-formed statements, why it is not strictly valid (or null). */
  private class Parsed(val status: String, val statements: List<ObjectNode>, val error: String?)

  fun check(domain: String, packageName: String): CheckResult {
    val results = LinkedHashMap<String, String>()
    val problems = mutableListOf<String>()
    // A check whose prerequisites did not all pass fails dependently and is not run.
    fun record(name: String, vararg prerequisites: String, problem: () -> String?) {
      results[name] =
        when {
          prerequisites.any { results[it] != PASSED } -> FAILED_DEPENDENTLY
          else -> problem()?.let { problems += it; FAILED_INDEPENDENTLY } ?: PASSED
        }
    }
    val fetch by lazy { sites.fetch(domain, ASSET_LINKS_PATH) }
    val parsed by lazy { parse(fetch.body.orEmpty()) }
    val statements by lazy {
      parsed.statements.filter { it.isStatementFor(packageName) && HANDLE_ALL_URLS in it.relations() }
    }
    val keys = sites.signingKeys()[packageName].orEmpty()

    record("HOST_FORMED_PROPERLY") {
      if (Sites.isDomainWellFormed(domain)) null else "$domain is not a well-formed host name"
    }
    record("HTTPS_ACCESSIBILITY", "HOST_FORMED_PROPERLY") {
      when {
        !fetch.reachable -> "${fetch.url} cannot be reached"
        !fetch.certificateValid -> "The TLS certificate of ${fetch.redirectedTo ?: domain} is not valid"
        else -> null
      }
    }
    record("NON_REDIRECT", "HTTPS_ACCESSIBILITY") { fetch.redirectedTo?.let { "${fetch.url} redirects to $it" } }
    record("EXISTENCE", "HTTPS_ACCESSIBILITY") {
      if (fetch.status == 200) null else "${fetch.url} answered HTTP ${fetch.status}"
    }
    record("CONTENT_TYPE", "EXISTENCE") {
      if (isJsonContentType(fetch.contentType)) null
      else "${fetch.url} is served as ${fetch.contentType}, not application/json"
    }
    record("OTHER_CHECKS", "EXISTENCE") { parsed.error }
    record("APP_IDENTIFIER", "OTHER_CHECKS") {
      if (statements.isNotEmpty()) null else "No statement of ${fetch.url} gives $packageName the relation $HANDLE_ALL_URLS"
    }
    record("PLAY_SIGNING_KEY") { if (keys.isNotEmpty()) null else "No Play app signing key is known for $packageName" }
    record("FINGERPRINT", "APP_IDENTIFIER", "PLAY_SIGNING_KEY") {
      if (statements.any { statement -> statement.fingerprints().any { it in keys } }) null
      else "The statement for $packageName lists none of its signing keys (${keys.joinToString()})"
    }
    val debugMessage =
      problems.joinToString("; ").ifEmpty { "${fetch.url} holds ${parsed.statements.size} statement(s); no problems found" }
    return CheckResult(results.toList(), debugMessage)
  }

  /**
   * {"domain","fetchStatus","fetchWarnings":[…],"jsonStatus","fetchedContent","generatedContent"}: the domain's file
   * and its well-formed statements with [packageName]'s statement holding the [relations] and the app's signing
   * keys (added to the package's statement, else appended); the fetched content when nothing had to change.
   */
  fun generate(domain: String, packageName: String, relations: List<String>): Map<String, Any> {
    val fetch = sites.fetch(domain, ASSET_LINKS_PATH)
    val warnings = mutableListOf<String>()
    val parsed =
      if (fetch.succeeded) {
        if (!isJsonContentType(fetch.contentType)) warnings += "FETCH_WARNING_INCORRECT_CONTENT_TYPE"
        if (fetch.redirected) warnings += "FETCH_WARNING_URL_REDIRECTED"
        if (!fetch.certificateValid) warnings += "FETCH_WARNING_INVALID_SSL_CERTIFICATE"
        parse(fetch.body.orEmpty())
      } else {
        Parsed("JSON_STATUS_UNSPECIFIED", emptyList(), null)
      }
    val statements = parsed.statements.map { it.deepCopy() }.toMutableList()
    val relationNames = relations.mapNotNull { RELATION_NAMES[it] }
    val keys = sites.signingKeys()[packageName].orEmpty()
    val ownStatements = statements.filter { it.isStatementFor(packageName) }
    val statement = ownStatements.firstOrNull { it.relations().containsAll(relationNames) } ?: ownStatements.firstOrNull()
    var changed = !fetch.succeeded || parsed.status != "JSON_STATUS_VALID"
    if (statement == null) {
      statements +=
        STRICT.createObjectNode().apply {
          putArray("relation").apply { relationNames.forEach { add(it) } }
          putObject("target").apply {
            put("namespace", "android_app")
            put("package_name", packageName)
            putArray("sha256_cert_fingerprints").apply { keys.forEach { add(it) } }
          }
        }
      changed = true
    } else {
      val relationArray = statement.get("relation") as ArrayNode
      (relationNames - statement.relations().toSet()).forEach {
        relationArray.add(it)
        changed = true
      }
      val fingerprintArray = statement.path("target").get("sha256_cert_fingerprints") as ArrayNode
      (keys - statement.fingerprints().toSet()).forEach {
        fingerprintArray.add(it)
        changed = true
      }
    }
    val generated = if (changed) STRICT.writerWithDefaultPrettyPrinter().writeValueAsString(statements) else fetch.body.orEmpty()
    return mapOf(
      "domain" to domain,
      "fetchStatus" to if (fetch.succeeded) "FETCH_STATUS_SUCCEEDED" else "FETCH_STATUS_FAILED",
      "fetchWarnings" to warnings,
      "jsonStatus" to parsed.status,
      "fetchedContent" to fetch.body.orEmpty(),
      "generatedContent" to generated,
    )
  }

  /** The `<loc>` URLs of each domain's sitemap.xml, in order, without repeats. */
  fun listUrls(domains: List<String>): List<String> =
    domains
      .filter { Sites.isDomainWellFormed(it) }
      .flatMap { domain ->
        val fetch = sites.fetch(domain, SITEMAP_PATH)
        if (fetch.succeeded) sitemapLocations(fetch.body.orEmpty()) else emptyList()
      }
      .distinct()

  /** Whether a statement for [packageName] on one of [domains] has a `dynamic_app_link_components` extension. */
  fun usesDynamicFilters(packageName: String, domains: List<String>): Boolean =
    domains.filter { Sites.isDomainWellFormed(it) }.any { domain ->
      val fetch = sites.fetch(domain, ASSET_LINKS_PATH)
      fetch.succeeded &&
        parse(fetch.body.orEmpty()).statements.any { statement ->
          statement.isStatementFor(packageName) &&
            statement.path("relation_extensions").any { it.has("dynamic_app_link_components") }
        }
    }

  private fun parse(body: String): Parsed {
    if (body.isBlank()) return Parsed("JSON_STATUS_EMPTY", emptyList(), "The asset-links file is empty")
    var status = "JSON_STATUS_VALID"
    var error: String? = null
    val tree =
      try {
        STRICT.readTree(body)
      } catch (e: JacksonException) {
        error = "Invalid JSON: ${e.originalMessage}"
        try {
          LENIENT.readTree(body).also { status = "JSON_STATUS_FIXED" }
        } catch (_: JacksonException) {
          return Parsed("JSON_STATUS_INVALID_SYNTAX", emptyList(), error)
        }
      }
    if (!tree.isArray) return Parsed("JSON_STATUS_INVALID_SCHEMA", emptyList(), "The file must hold a JSON array of statements")
    val statements = tree.filter { schemaError(it) == null }.map { it as ObjectNode }
    tree.firstNotNullOfOrNull { schemaError(it) }?.let { return Parsed("JSON_STATUS_INVALID_SCHEMA", statements, it) }
    if (tree.isEmpty && status == "JSON_STATUS_VALID") status = "JSON_STATUS_EMPTY"
    return Parsed(status, statements, error)
  }

  private fun schemaError(statement: JsonNode): String? {
    if (!statement.isObject) return "Each statement must be a JSON object"
    val relation = statement.get("relation")
    if (relation == null || !relation.isArray || relation.any { !it.isTextual }) {
      return "Each statement needs a \"relation\" array of strings"
    }
    val target = statement.get("target")
    if (target == null || !target.isObject) return "Each statement needs a \"target\" object"
    when (target.get("namespace")?.asText()) {
      "android_app" -> {
        if (target.get("package_name")?.isTextual != true) return "An android_app target needs a \"package_name\""
        val fingerprints = target.get("sha256_cert_fingerprints")
        if (fingerprints == null || !fingerprints.isArray || fingerprints.any { !it.isTextual }) {
          return "An android_app target needs a \"sha256_cert_fingerprints\" array of strings"
        }
      }
      "web" -> if (target.get("site")?.isTextual != true) return "A web target needs a \"site\""
      else -> return "A target's \"namespace\" must be android_app or web"
    }
    return null
  }

  private fun sitemapLocations(xml: String): List<String> =
    try {
      val factory =
        DocumentBuilderFactory.newInstance().apply {
          isNamespaceAware = true
          setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        }
      // A loc is taken from any namespace and under any parent tag. In a sitemap index file, the
      // locs of further sitemaps are therefore listed as URLs rather than fetched.
      val locations = factory.newDocumentBuilder().parse(InputSource(StringReader(xml))).getElementsByTagNameNS("*", "loc")
      (0 until locations.length).map { locations.item(it).textContent.trim() }.filter { it.isNotEmpty() }
    } catch (e: Exception) {
      emptyList()
    }

  private fun JsonNode.isStatementFor(packageName: String): Boolean =
    path("target").path("namespace").asText() == "android_app" && path("target").path("package_name").asText() == packageName

  private fun JsonNode.relations(): List<String> = path("relation").map { it.asText() }

  private fun JsonNode.fingerprints(): List<String> =
    path("target").path("sha256_cert_fingerprints").map { Sites.normalizeFingerprint(it.asText()) }

  private fun isJsonContentType(contentType: String?): Boolean =
    contentType?.substringBefore(';')?.trim().equals("application/json", ignoreCase = true)

  companion object {
    private const val ASSET_LINKS_PATH = ".well-known/assetlinks.json"
    private const val SITEMAP_PATH = "sitemap.xml"
    private const val HANDLE_ALL_URLS = "delegate_permission/common.handle_all_urls"
    private val RELATION_NAMES = mapOf("RELATION_HANDLE_ALL_URLS" to HANDLE_ALL_URLS)

    private const val PASSED = "PASSED"
    private const val FAILED_INDEPENDENTLY = "FAILED_INDEPENDENTLY"
    private const val FAILED_DEPENDENTLY = "FAILED_DEPENDENTLY"

    private val STRICT = JsonMapper.builder().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS).build()
    private val LENIENT =
      JsonMapper.builder()
        .enable(
          JsonReadFeature.ALLOW_JAVA_COMMENTS,
          JsonReadFeature.ALLOW_TRAILING_COMMA,
          JsonReadFeature.ALLOW_SINGLE_QUOTES,
          JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES,
        )
        .build()
  }
}
