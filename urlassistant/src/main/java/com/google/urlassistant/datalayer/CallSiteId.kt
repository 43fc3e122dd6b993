package com.google.urlassistant.datalayer

/** Names the caller of [DataLayerAccessor.scheduleJob]; it tags the job's log lines. */
enum class CallSiteId {
  APP_LINK_DETAIL_FIX,
  APP_LINK_OVERVIEW_FETCH,
  APP_LINK_OVERVIEW_REFRESH,
  APP_LINK_OVERVIEW_FIX,
  MISSING_URL_OVERVIEW_FETCH,
}
