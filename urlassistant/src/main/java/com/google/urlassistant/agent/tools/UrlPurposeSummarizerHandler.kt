/*
 * Turns a URL into a short description of the page behind it, for a developer adding deep link
 * handling. run accepts only http or https URLs. fetchPage downloads the page off the UI thread
 * and cuts it into a Page: a title, a description, up to ten h1 to h3 headings and up to 2,000
 * characters of visible text. describe formats these facts, and a non-interactive LlmAgent
 * summarizes them. Failures come back as text starting with Error: that tells the caller to work
 * from the URL's parts instead.
 */
package com.google.urlassistant.agent.tools

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.withContext

/**
 * Reads the web page behind [UrlBriefSummarizerArgs.url] and has the model sum it up briefly, with
 * one sentence on the page's general purpose.
 */
class UrlPurposeSummarizerHandler(
  private val context: ToolContext,
  private val args: UrlBriefSummarizerArgs,
) : ToolHandler {
  private data class Page(
    val title: String?,
    val description: String?,
    val headings: List<String>,
    val text: String,
  )

  override suspend fun run(): String {
    /**
     * A string that URI cannot parse becomes null, and a relative one such as example.com/shop has
     * no scheme; both get the same answer below.
     */
    val uri = try { URI(args.url) } catch (e: Exception) { null }
    val scheme = uri?.scheme?.lowercase()
    if (uri == null || (scheme != "http" && scheme != "https")) {
      return "Error: ${args.url} is not a web page URL, so it cannot be read. " +
        "Work out its purpose from the URL's host, path and query parameters."
    }
    val page =
      try {
        withContext(Dispatchers.IO) { fetchPage(uri) }
      } catch (e: Exception) {
        // Reached by transport errors and by fetchPage's own throw for status 400 and above, for
        // example HTTP 404; a null message falls back to the exception's class name.
        return "Error: Could not read ${args.url} (${e.message ?: e.javaClass.simpleName}). " +
          "Work out its purpose from the URL's host, path and query parameters."
      }
    val facts = describe(page)
    val prompt =
      PromptBuilderImpl(context.project)
        .apply {
          userMessage {
            text(
              "Summarize this web page for a developer who adds deep link handling for its URL.\n" +
                "Answer with a brief summary of the page's content (at most three sentences), then one " +
                "sentence on the page's general purpose.\n\n$facts",
              emptyList(),
            )
          }
        }
        .build()
    val summary =
      LlmAgent(isInteractive = false)
        .run(context.invocationContext, context.model, prompt, RunConfig())
        .filterIsInstance<Content.TextContent>()
        .toList()
        .joinToString("") { it.text }
        .trim()
    /**
     * A reply with no text, or only white space, returns the raw facts instead.
     */
    return summary.ifEmpty { facts }
  }

  /**
   * A missing title or description, or no headings, leaves out its line; the Text line always
   * comes last, even when empty.
   */
  private fun describe(page: Page): String = buildString {
    appendLine("URL: ${args.url}")
    page.title?.let { appendLine("Title: $it") }
    page.description?.let { appendLine("Description: $it") }
    if (page.headings.isNotEmpty()) {
      appendLine("Headings: ${page.headings.joinToString(" | ")}")
    }
    append("Text: ${page.text}")
  }

  private fun fetchPage(uri: URI): Page {
    val client =
      HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(10))
        .build()
    val request =
      HttpRequest.newBuilder(uri)
        .timeout(Duration.ofSeconds(15))
        .header("Accept", "text/html,application/xhtml+xml;q=0.9,*/*;q=0.5")
        .GET()
        .build()
    val response = client.send(request, HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() >= 400) {
      throw IllegalStateException("HTTP ${response.statusCode()}")
    }
    // The whole body is read before this cut, so every regex below sees only the first 1,000,000
    // characters.
    val html = response.body().take(MAX_PAGE_CHARS)
    val metaTags = metaTagRegex.findAll(html).map { attributes(it.value) }.toList()
    // A name=description meta tag wins over og:description; a tag lacking the attribute gives
    // null, which never matches.
    val description =
      metaTags.firstOrNull { it["name"].equals("description", true) }?.get("content")
        ?: metaTags.firstOrNull { it["property"].equals("og:description", true) }?.get("content")
    // Inner tags of the title are stripped; an empty result falls back to og:title, whose content
    // is not cleaned here.
    val title =
      titleRegex.find(html)?.groupValues?.get(1)?.let(::plainText)?.takeIf { it.isNotEmpty() }
        ?: metaTags.firstOrNull { it["property"].equals("og:title", true) }?.get("content")
    // Empty headings are dropped before the limit, so up to ten non-empty ones are kept.
    val headings =
      headingRegex.findAll(html).map { plainText(it.groupValues[2]) }.filter { it.isNotEmpty() }.take(10).toList()
    // The head block is removed too, so the title and meta text do not repeat in Text.
    val body = html.replace(hiddenBlockRegex, " ")
    return Page(
      title = title,
      description = description?.let(::plainText)?.takeIf { it.isNotEmpty() },
      headings = headings,
      text = plainText(body).take(MAX_TEXT_CHARS),
    )
  }

  /**
   * Keys are lowercased and values come from double or single quotes: NAME="description"
   * content='Hi' gives name to description and content to Hi. Unquoted values are skipped, and a
   * repeated name keeps its last value.
   */
  private fun attributes(tag: String): Map<String, String> =
    attributeRegex.findAll(tag).associate { match ->
      match.groupValues[1].lowercase() to
        (match.groupValues[2].ifEmpty { match.groupValues[3] })
    }

  /** Drops tags, decodes the common entities and collapses white space. */
  private fun plainText(html: String): String =
    html
      .replace(tagRegex, " ")
      .replace("&nbsp;", " ")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&quot;", "\"")
      .replace("&#39;", "'")
      .replace("&amp;", "&")
      .replace(spaceRegex, " ")
      .trim()

  private companion object {
    const val MAX_PAGE_CHARS = 1_000_000
    const val MAX_TEXT_CHARS = 2_000
    val titleRegex = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    val metaTagRegex = Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE)
    val attributeRegex = Regex("([A-Za-z:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')")
    val headingRegex = Regex("<h([1-3])\\b[^>]*>(.*?)</h\\1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    val hiddenBlockRegex =
      Regex("<(script|style|noscript|head)\\b[^>]*>.*?</\\1>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    val tagRegex = Regex("<[^>]+>")
    val spaceRegex = Regex("\\s+")
  }
}
