package com.google.urlassistant.datalayer.model

/** A host and port as declared together on one data tag; either may be absent. */
data class HostAndPort(val host: String?, val port: String?)

/** A web domain paired with the application id whose links claim it. */
data class DomainAndAppId(val domain: String, val applicationId: String)

/** Web-scheme links are app links; every other scheme is a custom-scheme deep link. */
enum class LinkType {
  APP_LINK,
  CUSTOM_SCHEME,
}
