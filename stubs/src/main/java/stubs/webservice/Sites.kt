// Stand-in for the outside Digital Asset Links service: reads the sites folder and fetches a domain's files over
// HTTP from the service's own `/sites/` pages (see StandInWebService.kt), following redirects by hand.
package stubs.webservice

import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

internal class Sites(private val sitesFolder: Path, private val sitesUrl: String) {

  /** What fetching `https://<domain>/<path>` gave. */
  class Fetch(
    val url: String,
    /** The host (and every host redirected to) answers. */
    val reachable: Boolean,
    val certificateValid: Boolean,
    /** Host of the last answer, when redirected. */
    val redirectedTo: String?,
    val status: Int,
    val contentType: String?,
    val body: String?,
  ) {
    val redirected: Boolean
      get() = redirectedTo != null

    val succeeded: Boolean
      get() = reachable && status == 200
  }

  /** The apps' Play app signing keys, by package name (fingerprints upper-case, colon-separated). */
  fun signingKeys(): Map<String, Set<String>> {
    val file = sitesFolder.resolve(SIGNING_KEYS_FILE)
    if (!Files.isRegularFile(file)) return emptyMap()
    val keys = LinkedHashMap<String, MutableSet<String>>()
    for (line in Files.readAllLines(file)) {
      val text = line.substringBefore('#').trim()
      if (!text.contains('=')) continue
      val packageName = text.substringBefore('=').trim()
      text.substringAfter('=').split(',').map { normalizeFingerprint(it) }.filter { it.isNotEmpty() }.forEach {
        keys.getOrPut(packageName) { LinkedHashSet() }.add(it)
      }
    }
    return keys
  }

  fun fetch(domain: String, path: String): Fetch {
    val url = "https://$domain/$path"
    var host = domain
    var redirectedTo: String? = null
    var certificateValid = true
    repeat(MAX_REDIRECTS + 1) {
      if (!isDomainWellFormed(host) || !Files.isDirectory(sitesFolder.resolve(host))) {
        return Fetch(url, false, certificateValid, redirectedTo, 0, null, null)
      }
      if (StandInWebService.siteProperties(sitesFolder.resolve(host)).getProperty("certificate") == "invalid") {
        certificateValid = false
      }
      val connection = URI.create("$sitesUrl/$host/$path").toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
      try {
        connection.instanceFollowRedirects = false
        val status = connection.responseCode
        val location = connection.getHeaderField("Location")
        if (status in 300..399 && location != null) {
          host = location.removePrefix("$sitesUrl/").substringBefore('/')
          redirectedTo = host
          return@repeat
        }
        val body =
          if (status == 200) connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) } else null
        return Fetch(url, true, certificateValid, redirectedTo, status, connection.contentType, body)
      } finally {
        connection.disconnect()
      }
    }
    return Fetch(url, true, certificateValid, redirectedTo, 310, null, null)
  }

  companion object {
    const val SIGNING_KEYS_FILE = "play-signing-keys.txt"
    private const val MAX_REDIRECTS = 5
    private val DOMAIN_LABEL = Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?")

    /** Two or more dot-separated labels of letters, digits and inner hyphens. */
    fun isDomainWellFormed(domain: String): Boolean {
      val labels = domain.split('.')
      return domain.length <= 253 && labels.size >= 2 && labels.all { DOMAIN_LABEL.matches(it) }
    }

    fun normalizeFingerprint(fingerprint: String): String = fingerprint.trim().uppercase()
  }
}
