/*
 * Tests the entry points that hand deep link logic generation to an agent, and checks the text the
 * agents produce. Each test builds a SampleProject without the web service and loads the
 * .ProductActivity data from its manifest. It then starts conversations through
 * addDeepLinkLogicUsingGemini or addDeepLinkLogicUsingGeminiAgentSdk, or runs an agent, writer or
 * sub-agent directly. Stub behaviour such as feature flags, sign-in and advertiser acceptance is
 * switched with withProperty, and each switch lasts only for its block. Conversations pile up in
 * the project's ConversationManager, so later checks index them in the order the entry points were
 * called.
 */
package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.FunctionCall
import com.android.tools.idea.studiobot.ads.GeminiAdvertiserService
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.tools.ToolContext
import com.google.studiobot.agentsdk.conversations.Conversation
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.urlassistant.ActivityData
import com.google.urlassistant.SampleProject
import com.google.urlassistant.ui.addDeepLinkLogicUsingGemini
import com.google.urlassistant.ui.addDeepLinkLogicUsingGeminiAgentSdk
import com.google.urlassistant.util.loadProjectDeepLinks
import com.google.urlassistant.waitFor
import com.google.urlassistant.withProperty
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class GeminiAddLogicTest {
  /**
   * The expected task strings differ in form: fullTask names the fully qualified activity, and
   * shortTask names only the short activity name wrapped in Task tags.
   */
  private val url = "https://shop.example.com/product/42"
  private val fullTask = "Generate deep link logic to handle URLs like '$url' for com.example.shop.ProductActivity"
  private val shortTask = "<Task>Generate deep link logic to handle URLs like '$url' for ProductActivity</Task>"

  /**
   * Loads the deep links of every module, flattens them and takes the first link whose activity is
   * ".ProductActivity"; first throws if the sample has no such link.
   */
  private fun product(p: Project): ActivityData =
    runBlocking { loadProjectDeepLinks(p) }.flatMap { it.second.deepLinkList }
      .first { it.activityData.activityName == ".ProductActivity" }.activityData

  private fun conversations(p: Project) = ConversationManager.getInstance(p).conversations

  /** The transcript of the [i]th conversation once the agent has answered. */
  private fun reply(p: Project, i: Int): String {
    // getOrNull lets the poll run before the conversation at index i exists. awaitIdle then lets
    // the agent finish, so the transcript read afterwards is complete.
    waitFor { conversations(p).getOrNull(i)?.entries?.any { it.author == Conversation.Author.AGENT } == true }
    return conversations(p)[i].also { runBlocking { it.awaitIdle() } }.transcript
  }

  /**
   * Casts every item to TextContent, so it throws ClassCastException on any other kind of content;
   * use it only on outputs made of text alone.
   */
  private fun texts(c: List<Content>) = c.joinToString("") { (it as Content.TextContent).text }

  @Test
  fun pipelines() = SampleProject(webService = false).use { s ->
    val p = s.project
    // With the default flags the first conversation uses the pipeline of code_discovery,
    // logic_implementation and launch_verification, and it describes the task with fullTask.
    assertTrue(addDeepLinkLogicUsingGemini(p, product(p), url))
    assertEquals("Generating Deep Link Logic", conversations(p)[0].displayName)
    reply(p, 0).let {
      has(it, "implement deep link handling logic: $fullTask")
      has(it, "`code_discovery`, `logic_implementation` and `launch_verification`")
    }
    // A follow-up turn hands only the user's new text to the manager.
    conversations(p)[0].let { runBlocking { it.submitUserQuery("Open the cart instead", emptyList(), emptyList()); it.awaitIdle() } }
    // Cutting at the last "You:" limits the check to the follow-up turn, so the first answer's
    // text cannot satisfy it.
    has(reply(p, 0).substringAfterLast("You:"), "received your message:\n> Open the cart instead")
    // With the manifest-update flag on, a second conversation is opened, and the agent words the
    // task and the tool list differently from the default.
    withProperty("stubs.flag.APP_LINKS_ASSISTANT_INTEGRATE_MANIFEST_UPDATE_IN_AGENT", "true") {
      assertTrue(addDeepLinkLogicUsingGemini(p, product(p), url))
    }
    reply(p, 1).let {
      has(it, "implement deep link handling: $fullTask")
      has(it, "`logic_generation`, `logic_review` and `launch_verification`")
    }
    // With the V2 UI flag the third conversation carries the short Task-tagged form of the task.
    withProperty("stubs.flag.isV2UiEnabled", "true") { assertTrue(addDeepLinkLogicUsingGemini(p, product(p), url)) }
    has(reply(p, 2), shortTask)
  }

  @Test
  fun agentSdk() = SampleProject(webService = false).use { s ->
    val p = s.project
    // With the SDK V2 flag the agent gets shortTask. The second call, made without the flag, gets
    // the three-tool pipeline.
    withProperty("stubs.flag.APP_LINKS_ASSISTANT_USE_AGENT_SDK_V2", "true") {
      assertTrue(addDeepLinkLogicUsingGeminiAgentSdk(p, product(p), url))
    }
    has(reply(p, 0), shortTask)
    assertTrue(addDeepLinkLogicUsingGeminiAgentSdk(p, product(p), url))
    has(reply(p, 1), "`code_discovery`, `logic_implementation` and `launch_verification`")
  }

  @Test
  fun unavailable() = SampleProject(webService = false).use { s ->
    val p = s.project
    // signedOut runs a block with the agent marked as unavailable.
    fun signedOut(block: () -> Unit) = withProperty("stubs.gemini.available", "false", block)
    signedOut {
      // When the advertiser offer is declined, both entry points return false and open no
      // conversation.
      withProperty("stubs.gemini.advertiser.accept", "false") {
        assertFalse(addDeepLinkLogicUsingGeminiAgentSdk(p, product(p), url))
        assertFalse(addDeepLinkLogicUsingGemini(p, product(p), url))
      }
      assertEquals(0, conversations(p).size)
      // Accepting the offer signs in, so each entry goes on to its agent.
      assertTrue(addDeepLinkLogicUsingGemini(p, product(p), url))
      has(reply(p, 0), fullTask)
    }
    signedOut { assertTrue(addDeepLinkLogicUsingGeminiAgentSdk(p, product(p), url)) }
    has(reply(p, 1), "`code_discovery`, `logic_implementation` and `launch_verification`")
    signedOut {
      withProperty("stubs.flag.APP_LINKS_ASSISTANT_USE_AGENT_SDK_V2", "true") {
        assertTrue(addDeepLinkLogicUsingGeminiAgentSdk(p, product(p), url))
      }
    }
    has(reply(p, 2), shortTask)
    val ads = p.service<GeminiAdvertiserService>().advertisements
    // Each call made while signed out records one advertisement in call order. The first two calls
    // were declined, and the other three were accepted, so their conversations opened as indexes
    // 0, 1 and 2.
    assertEquals(listOf(false, false, true, true, true), ads.map { it.accepted })
    assertEquals("Gemini can write the code that handles this link.", ads[0].dialogInfo.message)
  }

  @Test
  fun v2Prompt() = SampleProject(webService = false).use { s ->
    val p = s.project
    // A V2 agent configuration built from fullTask and the product activity; its run output is
    // flattened to text by the local run helper.
    val agent = DeepLinkLogicAgentV2.createConfiguration(fullTask, product(p), "x", url)
    fun run(prompt: Prompt) = texts(runBlocking {
      agent.run(InvocationContext(p), ModelApiProvider.getModels().first(), prompt, RunConfig()).toList()
    })
    // A follow-up prompt without user messages leaves the filled template as the last user message.
    val query = run(Prompt(List(2) { Prompt.ModelMessage(listOf(Prompt.TextChunk("earlier"))) }))
    has(query, "The app's package name is com.example.shop.")
    has(query, "routes URLs like \"$url\" to the ProductActivity.")
    // No placeholder of the template may be left unfilled in the query.
    assertFalse(Regex("\\{(activityShortName|sampleUrl|packageName)}").containsMatchIn(query))
    has(run(Prompt(emptyList())), shortTask)
    // Once the manifest is listed in .aiexclude, the run returns only the refusal text.
    Files.writeString(s.folder.resolve(".aiexclude"), "app/src/main/AndroidManifest.xml\n")
    assertEquals(
      "Could not proceed: The activity or the manifest file is excluded by your .aiexclude settings.",
      run(Prompt(emptyList())),
    )
  }

  @Test
  fun writerHandOver() = SampleProject(webService = false).use { s ->
    var build: String? = null
    // Builds a writer whose optional review argument names the tool the hand-over should point to;
    // null falls back to launch_verification.
    fun writer(review: String?) =
      DeepLinkLogicWriter("Req", "A", url, s.project, { emptyMap() }, { false }, { null }, false, review)
    // The flow passed to run emits a gradle_build response only when build is set, then a final
    // "done" text. The test reads the writer's hand-over from the last item.
    fun run(w: DeepLinkLogicWriter) = runBlocking {
      w.run(null) {
        flow {
          build?.let { emit(Content.FunctionCallResponse(FunctionCall("gradle_build"), it)) }
          emit(Content.TextContent("done", mapOf("IS_FINAL_AGENT_RESPONSE" to true)))
        }
      }.toList()
    }
    withProperty("stubs.gemini.contextSharing", "false") {
      val noBuild = run(writer(null))
      // Exactly one item is flagged as the final agent response, and the last item carries the
      // note that no build was run.
      assertEquals(1, noBuild.count { it is Content.TextContent && it.metadata["IS_FINAL_AGENT_RESPONSE"] == true })
      has(texts(noBuild.takeLast(1)), "No build was run after the code changes.")
      has(texts(noBuild.takeLast(1)), "should stop verification")
      // After a successful build the hand-over names the next tool: launch_verification by
      // default, or the tool given as the review argument.
      build = "BUILD: the build finished successfully"
      has(texts(run(writer(null)).takeLast(1)), "should call `launch_verification` tool next")
      has(texts(run(writer("logic_review")).takeLast(1)), "should call `logic_review` tool next")
      // A failed build makes the hand-over say that verification cannot proceed.
      build = "BUILD FAILED"
      has(texts(run(writer(null)).takeLast(1)), "the last build failed.\nThe deep link logic cannot be verified")
    }
  }

  @Test
  fun fixAndFollowUpPrompts() = SampleProject(webService = false).use { s ->
    val p = s.project
    // The implementation sub-agent is wired to discovery and verification sub-agents, so the
    // user's confirmation captured by verification changes the task it writes.
    val verification = LaunchVerificationSubAgent("Req", "app", "com.example.shop.ProductActivity", url, p)
    val discovery = CodeDiscoverySubAgent("com.example.shop.ProductActivity", url, p)
    val agent = LogicImplementationSubAgent("Req", "com.example.shop.ProductActivity", url, p, discovery, verification)
    // Sets the model, run config and generation config on the agent before any handler is created.
    agent.setEnvironment(ModelApiProvider.getModels().first(), RunConfig(), com.android.tools.idea.studiobot.GenerationConfig())
    fun run(followUp: String? = null) = texts(runBlocking {
      agent.createHandler(ToolContext(p), DeepLinkLogicWriter.Args(followUp)).run(InvocationContext(p)).toList()
    })
    // With no follow-up and no confirmation recorded, the task is the requirement followed by
    // "Then build.".
    has(run(), "<Task>Req. Then build.</Task>")
    // An ask_user response whose answers hold "No" is read as a negative confirmation.
    verification.captureConfirmationChoice(
      Content.FunctionCallResponse(FunctionCall("ask_user"), """{"answers":["No"]}""")
    )
    assertEquals(LaunchVerificationSubAgent.UserConfirmation.NO, verification.userConfirmation)
    // After the NO confirmation, the task becomes a request to fix the logic for the sample URL.
    has(run(), "<Task>Fix the deep link logic so that URLs like '$url'")
    // Follow-up text is built into the task as the user's request, and the build step still comes
    // after it.
    has(run("open the cart"), "as the user asks: open the cart. Then build.")
  }

  /**
   * On failure the message shows the whole text that was searched.
   */
  private fun has(text: String, part: String) = assertTrue(part in text) { "'$part' not in:\n$text" }
}
