package com.google.urlassistant.util

import com.google.urlassistant.DeepLinkInetAddress

object DeepLinkUtils {
  /**
   * The web URLs ("scheme://host[:port]") an intent filter declares: each http or https scheme with
   * each host, in declaration order. A filter that also names MIME types matches typed content,
   * not plain links, so it yields none.
   */
  fun buildUrlList(schemes: Set<String>, hosts: MutableSet<DeepLinkInetAddress>, mimeTypes: MutableSet<String>): List<String> {
    if (mimeTypes.isNotEmpty()) {
      return emptyList()
    }
    return schemes
      .filter { it == "http" || it == "https" }
      .flatMap { scheme ->
        hosts.map { address ->
          if (address.port.isNullOrEmpty()) "$scheme://${address.host}" else "$scheme://${address.host}:${address.port}"
        }
      }
  }
}
