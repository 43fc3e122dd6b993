package com.google.urlassistant

import java.net.MalformedURLException

/**
 * The scheme, host and port at the start of a URL or link pattern ("scheme://host[:port]..."). The
 * host may begin with "*" to stand for any subdomain. Throws [MalformedURLException] when the text
 * has no scheme or no host, or a port that is not a number.
 */
class UrlPrefix(prefix: String) {
  val scheme: String
  val host: String
  /** -1 when no port is given. */
  val port: Int

  init {
    val schemeEnd = prefix.indexOf("://")
    if (schemeEnd <= 0) {
      throw MalformedURLException("No scheme: $prefix")
    }
    scheme = prefix.substring(0, schemeEnd)
    val authority = prefix.substring(schemeEnd + 3).substringBefore('/')
    val hostPart = authority.substringBefore(':')
    if (hostPart.isEmpty()) {
      throw MalformedURLException("No host: $prefix")
    }
    host = hostPart
    port =
      if (':' in authority) {
        authority.substringAfter(':').toIntOrNull()?.takeIf { it in 0..65535 }
          ?: throw MalformedURLException("Invalid port: $prefix")
      } else {
        -1
      }
  }

  override fun toString(): String = if (port == -1) "$scheme://$host" else "$scheme://$host:$port"
}
