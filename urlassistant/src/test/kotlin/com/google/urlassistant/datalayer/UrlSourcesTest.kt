/*
 * Checks the URL sources that UrlSourceRepository serves: a loaded CSV file, manually added URLs,
 * and URLs from web search. loadCsv writes text to urls.csv in the sample folder and hands the
 * file to the repository, whose parse result becomes the CSV source that getUrlsForSource returns
 * later. The tests cover deduplication, CSV quoting rules, failure messages, and keeping earlier
 * results after a failed parse.
 */
package com.google.urlassistant.datalayer

import com.google.urlassistant.SampleProject
import com.google.urlassistant.ui.UrlSourceType
import com.google.urlassistant.util.CsvParseResult
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UrlSourcesTest {
  private fun SampleProject.loadCsv(text: String?): CsvParseResult {
    val file = folder.resolve("urls.csv")
    Files.writeString(file, text ?: "")
    // The virtual file is looked up while the file still exists, because the lookup returns null
    // for a missing path and the !! would throw.
    val virtualFile = LocalFileSystem.getInstance().findFileByPath(file.toString())!!
    // For null text the file is removed after the lookup, so the repository gets a handle it
    // cannot read.
    if (text == null) Files.delete(file)
    return runBlocking { project.getService(UrlSourceRepository::class.java).loadCsv(virtualFile) }
  }

  private fun SampleProject.urls(source: UrlSourceType) =
    runBlocking { project.getService(UrlSourceRepository::class.java).getUrlsForSource(source, project) }

  @Test
  fun urlSources() = SampleProject().use { sample ->
    sample.loadCsv("url,title\nhttps://shop.example.com/product/9,Nine\n")
    val repository = sample.project.getService(UrlSourceRepository::class.java)
    // The duplicate URL is added twice but stored once, and removing /2 leaves only /1.
    repository.addManualUrls(listOf("https://a.example.com/1", "https://a.example.com/1", "https://a.example.com/2"))
    repository.removeManualUrl("https://a.example.com/2")
    assertEquals(listOf("https://shop.example.com/product/9"), sample.urls(UrlSourceType.CSV))
    assertEquals(listOf("https://a.example.com/1"), sample.urls(UrlSourceType.MANUAL))
    // Before giveConsent the search source returns nothing.
    assertEquals(emptyList<String>(), sample.urls(UrlSourceType.WEB_URLS_FROM_SEARCH))
    sample.giveConsent()
    assertEquals(
      setOf("/product/1", "/product/2", "/about").map { "https://shop.example.com$it" }.toSet() +
        setOf("https://deals.example.com/offers", "https://deals.example.com/offers/summer"),
      sample.urls(UrlSourceType.WEB_URLS_FROM_SEARCH).toSet(),
    )
  }

  @Test
  fun csvParsing() = SampleProject(webService = false).use { sample ->
    val urls = listOf("https://a.example.com/1", "https://a.example.com/x,y")
    // Covers a byte-order mark, CRLF line ends, a quoted URL containing a comma, doubled quotes, a
    // quoted field spanning two lines, and a space-padded repeat of the first URL; only the two
    // distinct URLs come back, trimmed and in first-seen order.
    val csv = "\uFEFF${urls[0]}\r\n\"${urls[1]}\",\"say \"\"hi\"\"\"\n\"a\nb\", ${urls[0]} \n"
    assertEquals(CsvParseResult.Success(urls), sample.loadCsv(csv))
    assertEquals(CsvParseResult.Failure("No URL found in urls.csv"), sample.loadCsv("url\nexample.com/x,a b://x\n"))
    val unreadable = sample.loadCsv(null) as CsvParseResult.Failure
    assertEquals(true, unreadable.message.startsWith("Cannot read urls.csv"))
    // A failed parse keeps the URLs of the last good file.
    assertEquals(urls, sample.urls(UrlSourceType.CSV))
  }
}
