package com.google.urlassistant.ui

/** Where a list of URLs to check against the project's links comes from. */
enum class UrlSourceType {
  CSV,
  MANUAL,
  WEB_URLS_FROM_SEARCH,
}
