package com.google.urlassistant.util

import com.android.tools.analytics.UsageTracker
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import com.intellij.openapi.project.Project

/** Builds the assistant's usage events and hands them to the host's usage tracker. */
object UsageTrackerUtils {
  /** Logs one event, filled in by [fill] from an empty builder. */
  fun log(project: Project, fill: (AppLinksAssistantEvent.Builder) -> AppLinksAssistantEvent.Builder) {
    UsageTracker.log(fill(AppLinksAssistantEvent.newBuilder()).build())
  }

  /** A record of one link's parts; null hosts are left out. */
  fun createLinksRecord(
    schemes: Set<String>,
    hosts: List<String?>,
    pathValues: List<String>,
    pathTypes: List<AppLinksAssistantEvent.LinksRecord.PathType>,
  ): AppLinksAssistantEvent.LinksRecord.Builder =
    AppLinksAssistantEvent.LinksRecord.newBuilder()
      .addAllScheme(schemes)
      .addAllHost(hosts.filterNotNull())
      .addAllPath(pathValues)
      .addAllPathType(pathTypes)
}
