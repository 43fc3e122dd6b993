package com.google.urlassistant.datalayer

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.urlassistant.datalayer.db.DalApisConsentStore
import com.intellij.openapi.project.Project
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A small HTTP+JSON client of the outside web-association service. Each call posts one JSON object
 * to `<urlassistant.service.url>/<method>` and reads one JSON object back. No request is made
 * without the user's consent. An unset URL, a transport error or an answer other than 200 throws
 * [IOException]; an answer of 410 (Gone) also marks the service's API as deprecated.
 */
internal class WebServiceClient(private val project: Project) {

  suspend fun call(method: String, request: Map<String, Any>): JsonNode =
    runInterruptible(Dispatchers.IO) {
      val consentStore = DalApisConsentStore.getInstance(project)
      if (!consentStore.canGetResults) throw IOException("No consent to use the web-association service")
      val baseUrl =
        System.getProperty(SERVICE_URL_PROPERTY)?.takeIf { it.isNotBlank() }
          ?: throw IOException("$SERVICE_URL_PROPERTY is not set")
      val uri =
        try {
          URI.create(baseUrl.trimEnd('/') + "/" + method)
        } catch (e: IllegalArgumentException) {
          throw IOException("Malformed $SERVICE_URL_PROPERTY: $baseUrl", e)
        }
      val httpRequest =
        HttpRequest.newBuilder(uri)
          .timeout(REQUEST_TIMEOUT)
          .header("Content-Type", "application/json")
          .POST(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(request)))
          .build()
      val response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
      when (response.statusCode()) {
        200 -> MAPPER.readTree(response.body())
        410 -> {
          consentStore.markApiDeprecated()
          throw IOException("The web-association service reports its API as deprecated")
        }
        else -> throw IOException("$uri answered ${response.statusCode()}: ${response.body()}")
      }
    }

  companion object {
    const val SERVICE_URL_PROPERTY = "urlassistant.service.url"
    private val REQUEST_TIMEOUT = Duration.ofSeconds(60)
    private val MAPPER = ObjectMapper()
    private val httpClient: HttpClient by lazy {
      HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    }
  }
}

/** The constant named [name], or UNRECOGNIZED for a name this build does not know. */
internal inline fun <reified E : Enum<E>> enumOrUnrecognized(name: String): E =
  enumValues<E>().firstOrNull { it.name == name } ?: enumValueOf("UNRECOGNIZED")
