package com.google.urlassistant

/** A host of a deep link with the port declared on the same data tag, if any. */
data class DeepLinkInetAddress(val host: String, val port: String?)
