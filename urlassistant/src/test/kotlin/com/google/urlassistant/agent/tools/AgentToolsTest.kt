/*
 * Tests two agent tools against a SampleProject and checks the strings their handlers return from
 * createHandler(ToolContext).run(). LaunchAppViaUrlTool records its shell commands in
 * AndroidDebugBridge.shellCommands and finds its device through the stubs.device property.
 * UrlBriefSummarizerTool is pointed at a local HttpServer that serves one HTML page at /sale and a
 * 404 everywhere else.
 */
package com.google.urlassistant.agent.tools

import com.android.ddmlib.AndroidDebugBridge
import com.google.aiplugin.agents.tools.ToolContext
import com.google.urlassistant.SampleProject
import com.google.urlassistant.withProperty
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class AgentToolsTest {
  @Test
  fun launchAppViaUrl() = SampleProject(webService = false).use { s ->
    val tool = LaunchAppViaUrlTool()
    // The URL holds an apostrophe, an ampersand and a query, and the output must still show it
    // verbatim after dat=.
    val args = LaunchAppViaUrlArgs("com.example.shop", "com.example.shop.ProductActivity", "https://shop.example.com/product/42?ref=it's&x=1")
    fun launch() = runBlocking { tool.createHandler(ToolContext(s.project), args).run() }
    // Clearing first makes the final count reflect only this test's launches.
    AndroidDebugBridge.shellCommands.clear()
    val out = launch()
    has(out, "The launch command was sent to emulator-5554")
    has(out, "dat=${args.url} cmp=com.example.shop/com.example.shop.ProductActivity")
    assertEquals("Launching com.example.shop/com.example.shop.ProductActivity with ${args.url}", tool.getRunningDisplayText(args))
    withProperty("stubs.device", "none") { assertTrue(launch().startsWith("Error: No running device found.")) }
    // Only the first launch sent a command; with no running device, no shell command is issued.
    assertEquals(1, AndroidDebugBridge.shellCommands.size)
  }

  @Test
  fun summarizeUrl() = SampleProject(webService = false).use { s ->
    val page = """
      <html><head><title>Spring Sale &amp; Deals</title><meta name="description" content="Half price shoes">
      <script>track("visit")</script></head>
      <body><h1>Offers</h1><p>Shoes &lt;50% off&gt;</p><h2 class="x">Shoes</h2></body></html>
    """.toByteArray()
    // Port 0 asks the system for any free port on the loopback address, and the real port is read
    // back from server.address.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
      val found = exchange.requestURI.path == "/sale"
      exchange.responseHeaders.add("Content-Type", "text/html")
      // A length of -1 tells HttpServer that the 404 has no body.
      exchange.sendResponseHeaders(if (found) 200 else 404, if (found) page.size.toLong() else -1)
      if (found) exchange.responseBody.write(page)
      exchange.close()
    }
    server.start()
    try {
      val base = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}"
      fun summarize(url: String) =
        runBlocking { UrlBriefSummarizerTool().createHandler(ToolContext(s.project), UrlBriefSummarizerArgs(url)).run() }
      val out = summarize("$base/sale")
      has(out, "received your message")
      has(out, "Title: Spring Sale & Deals")
      has(out, "Description: Half price shoes")
      has(out, "Headings: Offers | Shoes")
      // Entities are decoded, and the h2 heading with a class attribute is kept. Text from the
      // title, meta and script is not part of the body text.
      has(out, "Text: Offers Shoes <50% off> Shoes")
      assertFalse(out.contains("track("))
      assertEquals(
        "Error: Could not read $base/gone (HTTP 404). Work out its purpose from the URL's host, path and query parameters.",
        summarize("$base/gone"),
      )
      // A non-web scheme is rejected before any request is made.
      has(summarize("shop://cart"), "Error: shop://cart is not a web page URL")
    } finally {
      // Stops the server even when an assertion fails, with no delay.
      server.stop(0)
    }
  }

  private fun has(text: String, part: String) = assertTrue(part in text) { "'$part' not in:\n$text" }
}
