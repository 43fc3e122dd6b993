/*
 * Turns one automatically repaired intent filter's schemes, host-port pairs and paths into a usage
 * event, by setting an optional source and a links record marked as an automatic fix on a given
 * builder.
 */
package com.google.urlassistant.util

import com.google.urlassistant.PathData
import com.google.urlassistant.datalayer.model.HostAndPort
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.EventSource
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent.LinksRecord.InteractionType

/**
 * Fills a usage event builder for a single filter that was repaired automatically.
 */
internal class FixSingleDeepLinkIntentFilterEvent(
  private val eventSource: EventSource?,
  private val schemes: Set<String>,
  private val hostPortPairs: Set<HostAndPort>,
  private val pathDataSet: Set<PathData>,
) : (AppLinksAssistantEvent.Builder) -> AppLinksAssistantEvent.Builder {

  /**
   * Because apply returns its receiver, the caller gets back the same builder it passed in.
   */
  override fun invoke(it: AppLinksAssistantEvent.Builder): AppLinksAssistantEvent.Builder = it.apply {
    // A null source leaves the builder's existing source unchanged.
    if (eventSource != null) setEventSource(eventSource)
    // Only each pair's first component is kept, bound as host. Both path lists iterate the same
    // set, so index i in each describes the same PathData.
    setLinksRecord(
      UsageTrackerUtils.createLinksRecord(
        schemes,
        hostPortPairs.map { (host) -> host },
        pathDataSet.map { it.pathValue },
        pathDataSet.map { it.pathType.asLinksRecordPathType() }
      ).setInteractionType(InteractionType.BROKEN_LINK_AUTO_FIXED)
    )
  }
}
