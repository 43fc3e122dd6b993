package com.google.urlassistant.proto

/** Asks for the public web URLs known for [domainsList]; an empty list means every web domain of the project. */
class ListUrlsRequest private constructor(val domainsList: List<String>) {
  companion object {
    @JvmStatic fun getDefaultInstance() = ListUrlsRequest(emptyList())
  }
}

class ListUrlsResponse internal constructor(val urlsList: List<String>)
