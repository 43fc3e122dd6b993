package com.google.urlassistant.proto

/** Asks for the public web URLs known for [domainsList]; an empty list means every web domain of the project. */
class ListUrlsRequest private constructor(val domainsList: List<String>) {
  class Builder internal constructor() {
    private val domains = mutableListOf<String>()

    fun addDomains(value: String) = apply { domains += value }

    fun addAllDomains(values: Iterable<String>) = apply { domains += values }

    fun build() = ListUrlsRequest(domains.toList())
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()

    @JvmStatic fun getDefaultInstance() = Builder().build()
  }
}

class ListUrlsResponse private constructor(val urlsList: List<String>) {
  class Builder internal constructor() {
    private val urls = mutableListOf<String>()

    fun addAllUrls(values: Iterable<String>) = apply { urls += values }

    fun build() = ListUrlsResponse(urls.toList())
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()

    @JvmStatic fun getDefaultInstance() = Builder().build()
  }
}
