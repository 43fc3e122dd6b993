package com.google.urlassistant.proto

/** Asks for the public web URLs known for [domainsList]; an empty list means every web domain of the project. */
class ListUrlsRequest private constructor(val domainsList: List<String>) {
  class Builder internal constructor() {
    private val domains = mutableListOf<String>()

    fun addAllDomains(values: Iterable<String>) = apply { domains += values }

    fun build() = ListUrlsRequest(domains.toList())
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()

    @JvmStatic fun getDefaultInstance() = Builder().build()
  }
}

class ListUrlsResponse internal constructor(val urlsList: List<String>)
