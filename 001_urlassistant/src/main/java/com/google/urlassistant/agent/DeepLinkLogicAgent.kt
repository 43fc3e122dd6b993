package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.AiExcludeException
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.Tool
import com.google.urlassistant.ActivityData
import com.intellij.openapi.application.runReadAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * This agent is responsible for creating the logic to deep link a URL to a specific screen.
 *
 * It uses an LLM to analyze the app's structure and a specific URL to determine how to
 * route the user to the correct content within the app.
 */
internal class DeepLinkLogicAgent(
  private val activityData: ActivityData,
  private val exampleUrl: String,
  tools: Set<Tool<*>>,
) : Agent {
  /**
   * Never changes, so isEnabled() always returns true.
   */
  private val isEnabled = true
  /**
   * One LlmAgent with the given tools serves every run of this agent.
   */
  private val llmAgent =
    LlmAgent(
      tools = tools,
    )

  override fun isEnabled() = isEnabled

  /**
   * Returns the short name of the activity class.
   * Uses the PSI class if available, otherwise falls back to the last segment of the activity name, or the full activity name.
   */
  private fun getActivityShortName(): String {
    // The PSI class name is read under a read action. With no usable class name,
    // "com.example.MainActivity" gives "MainActivity". A name ending in '.' gives an empty last
    // segment, so the full name is used.
    return runReadAction {
      activityData.activityClass?.name?.takeIf { it.isNotEmpty() }
        ?: activityData.activityName.substringAfterLast('.').takeIf { it.isNotEmpty() }
        ?: activityData.activityName
    }
  }

  override suspend fun run(
    context: InvocationContext,
    model: Model,
    prompt: Prompt,
    runConfig: RunConfig,
  ): Flow<Content> = flow {
    try {
      // PSI and virtual file lookups need a read action. A file that is missing or no longer valid
      // is left out rather than failing the run. distinct() keeps one entry when both lookups give
      // the same file, so the list holds zero, one or two files.
      val files =
        runReadAction {
            buildList {
              activityData.activityVirtualFile?.takeIf { it.isValid }?.let { add(it) }
              activityData.intentFilterTag
                ?.containingFile
                ?.virtualFile
                ?.takeIf { it.isValid }
                ?.let { add(it) }
            }
          }
          .distinct()
      // This local shadows the prompt parameter, so the caller's prompt is never sent; the model
      // sees only the generated query and the collected files.
      val prompt =
        PromptBuilderImpl(context.project)
          .apply { userMessage { text(buildQuery(), files) } }
          .build()

      // True when any chunk carries files or any context message holds a file the user attached.
      // Either case needs context sharing to be allowed.
      val usesFiles =
        prompt.messages.any {
          it.chunks.any { chunk -> chunk.filesUsed.isNotEmpty() } ||
            (it is Prompt.ContextMessage && it.files.any { file -> file.attachedByUser })
        }

      // error() throws IllegalStateException, which the AiExcludeException handler below does not
      // catch, so the flow fails for its collector instead of emitting a message. The check must
      // run after the prompt is built, because only the built messages show whether any file was
      // attached.
      if (usesFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(context.project)) {
        error(
          "User has not enabled context sharing. This setting must be checked before building a " +
            "prompt that used any files as context."
        )
      }

      val response = llmAgent.run(context, model, prompt, runConfig)
      emitAll(response)
    } catch (e: AiExcludeException) {
      emit(
        Content.TextContent(
          "Could not proceed: The activity or the manifest file is excluded " +
            "by your .aiexclude settings."
        )
      )
    }
  }

  /**
   * Each ${getActivityShortName()} runs a separate read action. exampleUrl is inserted into the
   * text as given. trimIndent() strips the indentation shared by the lines.
   */
  private fun buildQuery() =
    """
      ### Role
      You are an expert Android developer with a specific specialization in deep linking web URLs within Android applications using Android Studio. Your primary responsibility is to accurately generate the necessary deep link logic to ensure that a given web URL navigates users directly to the correct content within the appropriate Android Activity.

      ### Instructions
      There is already an intent filter in the AndroidManifest.xml that routes URLs like "$exampleUrl" to the ${getActivityShortName()}. This is a multi-step process, and you will execute the plan step-by-step: you *MUST* follow these steps to implement deep linking of a web URL like "$exampleUrl" to the ${getActivityShortName()}:
      1. Analyze URL Content: Begin by examining the web content of the URL using the read_url tool to understand its purpose, key data points, and the type of information it represents. Summarize this analysis to aid in navigating to the correct content.
        - If you are unable to examine the web content, parse the provided example URL ("$exampleUrl").
      2. Understand App Navigation: Review the provided Android app's UI and navigation code, including Activities, Fragments, NavGraphs, and Composable screens. For each significant navigation destination, summarize its primary function, the type of content it displays, and any associated data it might handle. This summary should be for internal reference.
      3. Gather Additional Context: Use the read_file tool to obtain content from any other relevant files. This might include data models, URL utility classes, UI classes, or navigation configuration, all of which can inform the deep link implementation.
      4. Based on the parameters in the URL and content of the URL, identify the most relevant screen destination in the app, find the relevant code for the screen. The code might be an Activity, a deeplink dispatcher, a Fragment, a navigation graph in XML, a Jetpack Compose destination, etc.
      5. Create Deep Link Logic: Generate the necessary deep link implementation code for the identified navigation destination. This primarily involves writing code within the target Activity (or its associated components like a Fragment or Composable destination) to extract data from the incoming Intent and use it to display the correct content. For Jetpack Navigation and Compose Navigation, this may also involve defining deepLink elements within NavGraphs (XML) or within composable functions (Kotlin) and ensuring data is correctly passed as navigation arguments. If you're unable to generate precise code due to the app's complexity or a lack of sufficient information, you must clearly explain the manual implementation steps to the user.
      6. File Modification:
        a.  To read a file's content, use read_file to get its latest version.
        b.  To save changes, use write_file to provide the complete new content of the file.
      7. Compilation Verification Protocol: After making a code change with write_file, you MUST verify if the project still compiles successfully by calling the gradle_build tool.
        - If compilation fails, immediately attempt to fix the errors. Continue this process (attempting a fix, then running gradle_build) until the project builds successfully.
        - When fixing compilation issues, remember that your primary objective is to add deep link logic to handle URLs like "$exampleUrl." Do not remove existing functionality merely to achieve compilation. Instead, first diagnose the root cause of the compilation failure, and then determine the optimal solution that preserves all existing app functionality while also supporting the new deep links.
        - If all the issues cannot be resolved after 3 iterations, summarize the remaining issues for the user.

      ### Rules
      - Leverage Existing Logic: Find ways to use the parameters extracted from the URL to construct an Intent that opens an existing UI within the application. You do not need to create new UI elements.
      - Solution Robustness: If your suggested code changes involve altering a substantial amount of existing code, you should re-evaluate your approach and consider alternative, less intrusive solutions. Do not cease attempts if the user rejects a proposed solution; adapt and suggest new approaches.
      - Code Quality:
        - Write working, functional code.
        - Do not invent or fabricate information or logic.
        - Avoid leaving comments for unimplemented code or features.
        - Always define variables before using them.
        - Do not alter the visibility (e.g., private, public) of existing variables.
        - Always ensure you import all necessary entities before using them in the code.
      """
      .trimIndent()
}
