// Stand-in for the outside Digital Asset Links service that the plug-in asks (with the user's consent) to check
// each web domain's asset-links file, generate asset-links JSON, list a domain's URLs and say which apps use Play
// dynamic filters. It works on a sites folder, which it serves on the loopback address and fetches from itself,
// so existence, content type and redirects are real HTTP answers. Sites folder (read on every request):
//   play-signing-keys.txt  lines `package.name=SHA-256 fingerprint[,…]` (`#` comments): the Play signing keys
//   api-deprecated         while it exists every API call answers 410 Gone
//   <domain>/…             the domain's files (.well-known/assetlinks.json, sitemap.xml), served at /sites/<domain>/…;
//                          a domain is reachable when its folder exists
//   <domain>/site.properties  optional: `redirect=<domain>` (every request answers 301 there), `contentType=<type>`
//                          (served for .json files), `certificate=invalid` (the domain's TLS certificate is bad)
// API: POST `<url>/<method>` with a JSON object, answered by a JSON object (see serveApi and AssetLinks).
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
import java.util.concurrent.Executors

class StandInWebService private constructor(sitesFolder: Path) : AutoCloseable {
  private val sitesFolder: Path = sitesFolder.toAbsolutePath().normalize()
  // More than one thread: a request fetches the service's own site pages.
  private val executor = Executors.newCachedThreadPool { Thread(it, "stand-in web service").apply { isDaemon = true } }
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    executor = this@StandInWebService.executor
    createContext("/sites/") { respond(it, ::serveSite) }
    createContext("/api/") { respond(it, ::serveApi) }
    start()
  }
  private val baseUrl = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
  private val assetLinks = AssetLinks(Sites(this.sitesFolder, "$baseUrl/sites"))

  /** The API's base URL: the value for the plug-in's setting `urlassistant.service.url`. */
  val url: URL = URI.create("$baseUrl/api").toURL()

  override fun close() {
    server.stop(0)
    executor.shutdownNow()
  }

  private class Answer(val status: Int, val body: ByteArray, val contentType: String = "text/plain", val location: String? = null)

  /** A request that cannot be read answers 400. */
  private fun respond(exchange: HttpExchange, handler: (HttpExchange) -> Answer) {
    try {
      val answer = try {
        handler(exchange)
      } catch (e: Exception) {
        Answer(400, "Bad request: $e".toByteArray())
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
      return Answer(404, "Unknown host $domain".toByteArray())
    }
    val properties = siteProperties(domainFolder)
    properties.getProperty("redirect")?.let { return Answer(301, ByteArray(0), location = "$baseUrl/sites/$it/$path") }
    val file = domainFolder.resolve(path).normalize()
    if (!file.startsWith(domainFolder) || !Files.isRegularFile(file)) return Answer(404, "Not found: /$path".toByteArray())
    val contentType = when {
      path.endsWith(".json") -> properties.getProperty("contentType") ?: "application/json"
      path.endsWith(".xml") -> "application/xml"
      else -> "text/plain"
    }
    return Answer(200, Files.readAllBytes(file), contentType)
  }

  /**
   * `POST /api/<method>`:
   *   webChecks           {"checks":[{"domain","packageName"}]} -> {"results":[{"domain","packageName","checks":[{"name","result"}],"debugMessage"}]}
   *   generateAssetLinks  {"packageName","domains":[…],"relations":[…]} -> {"domains":[…]} (see AssetLinks.generate)
   *   listUrls            {"domains":[…]} -> {"urls":[…]}
   *   dynamicFilters      {"apps":[{"packageName","domains":[…]}]} -> {"packages":[…]}
   */
  private fun serveApi(exchange: HttpExchange): Answer {
    if (Files.exists(sitesFolder.resolve("api-deprecated"))) return Answer(410, "This API is deprecated".toByteArray())
    if (exchange.requestMethod != "POST") return Answer(405, "POST only".toByteArray())
    val request = MAPPER.readTree(exchange.requestBody)
    fun JsonNode.texts(field: String) = required(field).map { it.asText() }
    val reply: Any = when (val method = exchange.requestURI.path.removePrefix("/api/")) {
      "webChecks" -> mapOf("results" to request.required("checks").map {
        val domain = it.required("domain").asText()
        val packageName = it.required("packageName").asText()
        val result = assetLinks.check(domain, packageName)
        mapOf(
          "domain" to domain,
          "packageName" to packageName,
          "checks" to result.checks.map { (name, outcome) -> mapOf("name" to name, "result" to outcome) },
          "debugMessage" to result.debugMessage,
        )
      })
      "generateAssetLinks" -> {
        val packageName = request.required("packageName").asText()
        val relations = request.texts("relations")
        mapOf("domains" to request.texts("domains").map { assetLinks.generate(it, packageName, relations) })
      }
      "listUrls" -> mapOf("urls" to assetLinks.listUrls(request.texts("domains")))
      "dynamicFilters" -> mapOf("packages" to request.required("apps")
        .filter { assetLinks.usesDynamicFilters(it.required("packageName").asText(), it.texts("domains")) }
        .map { it.required("packageName").asText() })
      else -> return Answer(404, "Unknown method $method".toByteArray())
    }
    return Answer(200, MAPPER.writeValueAsBytes(reply), "application/json")
  }

  private fun JsonNode.required(field: String): JsonNode = get(field) ?: throw IllegalArgumentException("Missing field $field")

  companion object {
    private val MAPPER = ObjectMapper()

    /** Starts the service on a free loopback port, serving [sitesFolder]; close it to stop. */
    @JvmStatic
    fun start(sitesFolder: Path): StandInWebService = StandInWebService(sitesFolder)

    internal fun siteProperties(domainFolder: Path) = Properties().apply {
      domainFolder.resolve("site.properties").takeIf { Files.isRegularFile(it) }?.let { file -> Files.newBufferedReader(file).use(::load) }
    }
  }
}
