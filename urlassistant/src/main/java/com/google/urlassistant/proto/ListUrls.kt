package com.google.urlassistant.proto

/** Asks for the public web URLs known for every web domain of the project. */
class ListUrlsRequest private constructor() {
  companion object {
    @JvmStatic fun getDefaultInstance() = ListUrlsRequest()
  }
}

class ListUrlsResponse internal constructor(val urlsList: List<String>)
