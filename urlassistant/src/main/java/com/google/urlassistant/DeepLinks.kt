package com.google.urlassistant

/** The deep links loaded from one manifest. */
class DeepLinks {
  val deepLinkList: MutableList<DeepLink> = mutableListOf()

  fun addDeepLinks(deepLinks: MutableList<DeepLink>) {
    deepLinkList.addAll(deepLinks)
  }

  /** One URL (scheme, host, port) with one path, handled by an activity. */
  data class DeepLink(val order: Order, val activityData: ActivityData, val url: String, val pathData: PathData)
}
