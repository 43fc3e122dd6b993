package com.google.urlassistant.datalayer.model.intentfilter

import com.google.urlassistant.datalayer.model.HostAndPort
import com.google.urlassistant.datalayer.model.validation.singlelinkdatatagconfig.PathType

/** The data-tag attributes of one intent filter, string references resolved. */
data class DataTagsConfig(
  val schemes: Set<String>,
  val hostAndPorts: Set<HostAndPort>,
  val paths: PathsConfig,
  val mimeTypes: Set<String>,
) {
  /** Hosts and paths only take part in URL matching under a scheme, so a scheme makes a deep link. */
  val hasDeeplink: Boolean
    get() = schemes.isNotEmpty()
}

/** The path attributes of one intent filter, one set per attribute kind. */
data class PathsConfig(
  val paths: Set<String>,
  val pathPrefixes: Set<String>,
  val pathPatterns: Set<String>,
  val pathAdvancedPatterns: Set<String>,
  val pathSuffixes: Set<String>,
) {
  /** Every path value with its type: exact paths first, then prefixes, patterns, advanced patterns, suffixes. */
  val asPairs: List<Pair<PathType, String>>
    get() =
      paths.map { PathType.EXACT to it } +
        pathPrefixes.map { PathType.PREFIX to it } +
        pathPatterns.map { PathType.PATTERN to it } +
        pathAdvancedPatterns.map { PathType.ADVANCED_PATTERN to it } +
        pathSuffixes.map { PathType.SUFFIX to it }

  val size: Int
    get() = paths.size + pathPrefixes.size + pathPatterns.size + pathAdvancedPatterns.size + pathSuffixes.size
}

/** The intent-filter tag's own attributes and its action and category names. */
data class IntentFilterConfig(
  val order: String?,
  val priority: String?,
  val actions: Set<String>,
  val categories: Set<String>,
  val autoVerify: Boolean?,
)

/** The activity (or activity alias) that declares an intent filter. */
data class ActivityConfig(
  val activityName: String,
  val exported: Boolean,
  val enabled: Boolean,
  val applicationId: String,
)
