package com.google.urlassistant.util

import com.google.urlassistant.PathType
import com.google.urlassistant.UrlPrefix
import java.net.URL
import java.util.regex.PatternSyntaxException

object UrlAssistUtils {
  /**
   * Whether [url] is handled by a link with [prefix] and a path attribute of [pathType] with value
   * [path]. Scheme and host compare without case; a host starting with "*" matches any host ending
   * with the rest. A link without a port accepts any port. A missing or empty path accepts any path.
   */
  fun matchesUrl(url: URL, prefix: UrlPrefix, pathType: PathType, path: String?): Boolean {
    if (!url.protocol.equals(prefix.scheme, ignoreCase = true)) {
      return false
    }
    val matchesHost =
      if (prefix.host.startsWith("*")) {
        url.host.endsWith(prefix.host.substring(1), ignoreCase = true)
      } else {
        url.host.equals(prefix.host, ignoreCase = true)
      }
    if (!matchesHost) {
      return false
    }
    if (prefix.port != -1 && prefix.port != (if (url.port != -1) url.port else url.defaultPort)) {
      return false
    }
    if (path.isNullOrEmpty()) {
      return true
    }
    val urlPath = url.path.ifEmpty { "/" }
    return when (pathType) {
      PathType.Path -> urlPath == path
      PathType.PathPrefix -> urlPath.startsWith(path)
      PathType.PathSuffix -> urlPath.endsWith(path)
      PathType.PathPattern -> globToRegex(path).matches(urlPath)
      PathType.PathAdvancedPattern ->
        try {
          Regex(path).matches(urlPath)
        } catch (e: PatternSyntaxException) {
          false
        }
    }
  }

  /**
   * The manifest's simple glob: "." is any character, "*" repeats the character before it zero or
   * more times (so ".*" is any text), and "\" takes the next character literally.
   */
  private fun globToRegex(pattern: String): Regex {
    val regex = StringBuilder()
    var i = 0
    while (i < pattern.length) {
      var c = pattern[i]
      val literal = c == '\\' && i + 1 < pattern.length
      if (literal) {
        i++
        c = pattern[i]
      }
      regex.append(if (c == '.' && !literal) "." else Regex.escape(c.toString()))
      if (i + 1 < pattern.length && pattern[i + 1] == '*') {
        regex.append('*')
        i++
      }
      i++
    }
    return Regex(regex.toString())
  }
}
