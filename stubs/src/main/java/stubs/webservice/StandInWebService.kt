// Stand-in for the outside Digital Asset Links service that the plug-in asks (with the user's consent) to
// check each web domain's hosted asset-links file, to generate asset-links JSON, to list a domain's public
// URLs and to say which apps use Play dynamic filters. It does the work for real, on local data: a sites
// folder that it serves over HTTP on the loopback address and fetches from itself, so existence, content
// type and redirects are real HTTP answers. No answer is fixed in code.
//
// Sites folder (files are read again on every request):
//   play-signing-keys.txt         lines `package.name=SHA-256 fingerprint[,fingerprint…]` (`#` starts a comment):
//                                 the apps' Play app signing keys
//   api-deprecated                optional; while it exists every API call answers 410 Gone
//   <domain>/.well-known/assetlinks.json   the domain's hosted asset-links file
//   <domain>/sitemap.xml          the domain's public URLs (`<loc>` elements)
//   <domain>/site.properties      optional: `redirect=<other domain>` (every request answers 301 to the same path
//                                 there), `contentType=<type>` (served for .json files instead of
//                                 application/json), `certificate=invalid` (the domain's TLS certificate is bad)
// A domain is reachable when its folder exists. Domain D is served at `<server>/sites/D/<path>`.
//
// API: POST `<url>/<method>` with a JSON object, answered by a JSON object (enum values by name):
//   webChecks           {"checks":[{"domain","packageName"}]}
//                       -> {"results":[{"domain","packageName","checks":[{"name","result"}],"debugMessage"}]}
//                       name: an AssetLinksCheckName, result: PASSED | FAILED_INDEPENDENTLY | FAILED_DEPENDENTLY
//   generateAssetLinks  {"packageName","domains":[…],"relations":["RELATION_HANDLE_ALL_URLS"]}
//                       -> {"domains":[{"domain","fetchStatus","fetchWarnings":[…],"jsonStatus","fetchedContent",
//                           "generatedContent"}]}
//   listUrls            {"domains":[…]} -> {"urls":[…]}
//   dynamicFilters      {"apps":[{"packageName","domains":[…]}]} -> {"packages":[…]}
// A malformed request answers 400, an unknown method 404.
package stubs.webservice

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInWebService private constructor(sitesFolder: Path) : AutoCloseable {
  private val sitesFolder: Path = sitesFolder.toAbsolutePath().normalize()
  private val executor: ExecutorService =
    Executors.newCachedThreadPool { runnable -> Thread(runnable, "stand-in web service").apply { isDaemon = true } }
  private val server: HttpServer =
    HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
      executor = this@StandInWebService.executor
      createContext("/sites/") { exchange -> respond(exchange) { serveSite(exchange) } }
      createContext("/api/") { exchange -> respond(exchange) { serveApi(exchange) } }
      start()
    }
  private val baseUrl = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"

  /** The API's base URL: the value for the plug-in's setting `urlassistant.service.url`. */
  val url: URL = URI.create("$baseUrl/api").toURL()

  private val assetLinks = AssetLinks(Sites(this.sitesFolder, "$baseUrl/sites"))

  override fun close() {
    server.stop(0)
    executor.shutdownNow()
  }

  private class Answer(val status: Int, val contentType: String, val body: ByteArray, val location: String? = null)

  private fun respond(exchange: HttpExchange, handler: () -> Answer) {
    try {
      val answer =
        try {
          handler()
        } catch (e: BadRequest) {
          Answer(400, "text/plain", e.message.orEmpty().toByteArray())
        }
      answer.location?.let { exchange.responseHeaders.add("Location", it) }
      exchange.responseHeaders.add("Content-Type", answer.contentType)
      exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
      if (answer.body.isNotEmpty()) exchange.responseBody.write(answer.body)
    } finally {
      exchange.close()
    }
  }

  /** `GET /sites/<domain>/<path>`: the file `<sites folder>/<domain>/<path>`, as site.properties says. */
  private fun serveSite(exchange: HttpExchange): Answer {
    val relative = exchange.requestURI.path.removePrefix("/sites/")
    val domain = relative.substringBefore('/')
    val path = relative.substringAfter('/', "")
    val domainFolder = sitesFolder.resolve(domain).normalize()
    if (domain.isEmpty() || domainFolder.parent != sitesFolder || !Files.isDirectory(domainFolder)) {
      return Answer(404, "text/plain", "Unknown host $domain".toByteArray())
    }
    val properties = siteProperties(domainFolder)
    properties.getProperty("redirect")?.let { target ->
      return Answer(301, "text/plain", ByteArray(0), "$baseUrl/sites/$target/$path")
    }
    val file = domainFolder.resolve(path).normalize()
    if (!file.startsWith(domainFolder) || !Files.isRegularFile(file)) {
      return Answer(404, "text/plain", "Not found: /$path".toByteArray())
    }
    val contentType =
      when {
        path.endsWith(".json") -> properties.getProperty("contentType") ?: "application/json"
        path.endsWith(".xml") -> "application/xml"
        else -> "text/plain"
      }
    return Answer(200, contentType, Files.readAllBytes(file))
  }

  /** `POST /api/<method>` with a JSON object. */
  private fun serveApi(exchange: HttpExchange): Answer {
    if (Files.exists(sitesFolder.resolve("api-deprecated"))) {
      return Answer(410, "text/plain", "This API is deprecated".toByteArray())
    }
    if (exchange.requestMethod != "POST") return Answer(405, "text/plain", "POST only".toByteArray())
    val request =
      try {
        MAPPER.readTree(exchange.requestBody)
      } catch (e: Exception) {
        throw BadRequest("Request is not JSON: ${e.message}")
      }
    if (request == null || !request.isObject) throw BadRequest("Request must be a JSON object")
    val reply: Any =
      when (val method = exchange.requestURI.path.removePrefix("/api/")) {
        "webChecks" ->
          mapOf(
            "results" to
              request.requiredArray("checks").map {
                val domain = it.requiredText("domain")
                val packageName = it.requiredText("packageName")
                val result = assetLinks.check(domain, packageName)
                mapOf(
                  "domain" to domain,
                  "packageName" to packageName,
                  "checks" to result.checks.map { (name, outcome) -> mapOf("name" to name, "result" to outcome) },
                  "debugMessage" to result.debugMessage,
                )
              }
          )
        "generateAssetLinks" -> {
          val packageName = request.requiredText("packageName")
          val relations = request.requiredArray("relations").map { it.asText() }
          mapOf(
            "domains" to
              request.requiredArray("domains").map { assetLinks.generate(it.asText(), packageName, relations) }
          )
        }
        "listUrls" -> mapOf("urls" to assetLinks.listUrls(request.requiredArray("domains").map { it.asText() }))
        "dynamicFilters" ->
          mapOf(
            "packages" to
              request.requiredArray("apps")
                .filter { app ->
                  assetLinks.usesDynamicFilters(
                    app.requiredText("packageName"),
                    app.requiredArray("domains").map { it.asText() },
                  )
                }
                .map { it.requiredText("packageName") }
          )
        else -> return Answer(404, "text/plain", "Unknown method $method".toByteArray())
      }
    return Answer(200, "application/json", MAPPER.writeValueAsBytes(reply))
  }

  private class BadRequest(message: String) : Exception(message)

  private fun JsonNode.requiredText(field: String): String =
    get(field)?.takeIf { it.isTextual }?.asText() ?: throw BadRequest("Missing text field $field")

  private fun JsonNode.requiredArray(field: String): List<JsonNode> =
    get(field)?.takeIf { it.isArray }?.toList() ?: throw BadRequest("Missing array field $field")

  companion object {
    private val MAPPER = ObjectMapper()

    /** Starts the service on a free loopback port, serving [sitesFolder]; close it to stop. */
    @JvmStatic
    fun start(sitesFolder: Path): StandInWebService = StandInWebService(sitesFolder)

    internal fun siteProperties(domainFolder: Path): Properties =
      Properties().apply {
        val file = domainFolder.resolve("site.properties")
        if (Files.isRegularFile(file)) Files.newBufferedReader(file).use { load(it) }
      }
  }
}
