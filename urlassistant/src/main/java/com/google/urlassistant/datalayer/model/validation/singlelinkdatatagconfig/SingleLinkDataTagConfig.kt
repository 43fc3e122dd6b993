package com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig

/** How a link's path is matched. The order is the fallback sort order of links. */
enum class PathType {
  EXACT,
  PREFIX,
  PATTERN,
  ADVANCED_PATTERN,
  SUFFIX,
  EMPTY;

  /** The matching kind of [com.google.urlassistant.util.UrlAssistUtils.matchesUrl]; no path matches every path. */
  fun asUtilPathType(): com.google.urlassistant.PathType =
    when (this) {
      EXACT -> com.google.urlassistant.PathType.Path
      PREFIX, EMPTY -> com.google.urlassistant.PathType.PathPrefix
      PATTERN -> com.google.urlassistant.PathType.PathPattern
      ADVANCED_PATTERN -> com.google.urlassistant.PathType.PathAdvancedPattern
      SUFFIX -> com.google.urlassistant.PathType.PathSuffix
    }
}

/** One link: a single scheme, host, port and path taken from an intent filter's data tags. */
data class SingleLinkDataTagConfig(
  val scheme: String?,
  val rawHost: String?,
  val rawPath: String?,
  val pathType: PathType,
  val port: String?,
  val pageTitle: String? = null,
)
