package com.google.urlassistant

import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent

/** The manifest path attribute a deep link's path comes from. */
enum class PathType {
  Path,
  PathPrefix,
  PathSuffix,
  PathAdvancedPattern,
  PathPattern;

  fun asLinksRecordPathType(): AppLinksAssistantEvent.LinksRecord.PathType =
    when (this) {
      Path -> AppLinksAssistantEvent.LinksRecord.PathType.PATH
      PathPrefix -> AppLinksAssistantEvent.LinksRecord.PathType.PATH_PREFIX
      PathSuffix -> AppLinksAssistantEvent.LinksRecord.PathType.PATH_SUFFIX
      PathAdvancedPattern -> AppLinksAssistantEvent.LinksRecord.PathType.PATH_ADVANCED_PATTERN
      PathPattern -> AppLinksAssistantEvent.LinksRecord.PathType.PATH_PATTERN
    }
}

/** One path attribute value of an intent filter with its kind. */
data class PathData(val pathType: PathType, val pathValue: String)
