/*
 * Forwards one event source and state pair to UsageTrackerUtils.log for the given project,
 * chaining both setters on the object log hands to its lambda.
 */
package com.google.urlassistant

import com.google.urlassistant.util.UsageTrackerUtils
import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import com.intellij.openapi.project.Project

/** Logs usage events raised by the deep link agents. */
object AppLinksAnalyticsProvider {
  fun trackEvent(
    source: AppLinksAssistantEvent.EventSource,
    state: AppLinksAssistantEvent.EventState,
    project: Project,
  ) {
    UsageTrackerUtils.log(project) { it.setEventSource(source).setEventState(state) }
  }
}
