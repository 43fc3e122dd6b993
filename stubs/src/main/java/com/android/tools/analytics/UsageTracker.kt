// Stand-in for the maker's usage tracker: sends nothing anywhere; keeps every logged event in
// [loggedEvents] for tests and the launcher to read.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AppLinksAssistantEvent
import java.util.concurrent.CopyOnWriteArrayList

object UsageTracker {
  private val events = CopyOnWriteArrayList<AppLinksAssistantEvent>()

  @JvmStatic
  fun log(event: AppLinksAssistantEvent) {
    events += event
  }

  /** The logged events, oldest first. */
  @JvmStatic
  val loggedEvents: List<AppLinksAssistantEvent>
    get() = events.toList()

  @JvmStatic
  fun clear() = events.clear()
}
