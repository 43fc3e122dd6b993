/*
 * Starts an agent that writes deep link handling code for a chosen activity, once the StudioBot
 * service can be used. The public entry point checks that the service is available, offering the
 * advertiser dialog if it is not. It then reads the activity's name and builds one task
 * description. A Studio flag decides whether runV2Logic or runV1Logic gets that description.
 * runV2Logic builds one agent configuration and drives a new conversation itself, while runV1Logic
 * wires sub-agents into a manager agent and runs it on the pinned bot session.
 */
package com.google.urlassistant.ui

import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiAdvertiserService
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.google.studiobot.agentsdk.conversations.ConversationManager
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.datamodel.agents.RunConfig
import com.google.studiobot.datamodel.models.GenerationConfig
import com.google.urlassistant.ActivityData
import com.google.urlassistant.agent.CodeDiscoverySubAgent
import com.google.urlassistant.agent.CodeDiscoverySubAgentV1
import com.google.urlassistant.agent.DeepLinkLogicAgent
import com.google.urlassistant.agent.DeepLinkLogicAgentV1
import com.google.urlassistant.agent.DeepLinkLogicAgentV2
import com.google.urlassistant.agent.LaunchVerificationSubAgent
import com.google.urlassistant.agent.LaunchVerificationSubAgentV1
import com.google.urlassistant.agent.LogicImplementationSubAgent
import com.google.urlassistant.agent.LogicGenerationSubAgentV1
import com.google.urlassistant.agent.LogicReviewSubAgentV1
import com.google.urlassistant.util.UrlAssistantBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.runBlocking

/** Adds deep link logic to the selected activity using Gemini. */
fun addDeepLinkLogicUsingGeminiAgentSdk(
  project: Project,
  selectedActivityData: ActivityData,
  sampleUrl: String,
): Boolean {
  // When the service is not available, the user is shown the advertiser dialog; only a true result
  // from advertise lets the flow go on.
  val studioBot = StudioBot.getInstance()
  if (!studioBot.isAvailable()) {
    val message = UrlAssistantBundle.message("gemini.advertiser.description")
    val dialogMessage = GeminiAdvertiser.DialogInfo(message)

    val advertised =
      project
        .service<GeminiAdvertiserService>()
        .advertise(project, GeminiFeature.GENERIC, dialogMessage)
    // Declined or failed advertising ends the flow with false before any agent is built.
    if (!advertised) return false
  }

  // Reading the PSI class's qualified name needs read access, so it is done in a read action. A
  // missing activityClass falls back to activityName.
  val activityFullName =
    ApplicationManager.getApplication().runReadAction<String> {
      selectedActivityData.activityClass?.qualifiedName ?: selectedActivityData.activityName
    }
  // This one sentence is the task given to every agent below. In V2 it is also the user query that
  // is submitted.
  val description = "Generate deep link logic to handle URLs like '$sampleUrl' for $activityFullName"

  // The flag picks the path. Both paths start the agent, and this function returns true afterwards
  // whichever ran.
  if (StudioFlags.APP_LINKS_ASSISTANT_USE_AGENT_SDK_V2.get()) {
    runV2Logic(project, selectedActivityData, activityFullName, description, sampleUrl)
  } else {
    runV1Logic(project, selectedActivityData, activityFullName, description, sampleUrl)
  }

  return true
}

/**
 * V2: runs the deep link logic agent configuration in a new agent SDK conversation.
 */
private fun runV2Logic(
  project: Project,
  selectedActivityData: ActivityData,
  activityFullName: String,
  description: String,
  sampleUrl: String,
) {
    // The V2 manager agent is a configuration object built from the task, the activity data, its
    // full name and the sample URL, not a chain of sub-agent instances.
    val managerAgent = DeepLinkLogicAgentV2.createConfiguration(
        description,
        selectedActivityData,
        activityFullName,
        sampleUrl
    )

    // Each call opens a new conversation bound to that configuration, so repeated runs do not
    // share history.
    val conversationManager = ConversationManager.getInstance(project)
    val conversation = conversationManager.createConversation(managerAgent)

    // Activate the tool window
    val toolWindowManager = ToolWindowManager.getInstance(project)
    // The tool window is looked up by its id; if it is not registered, activation is skipped and
    // the conversation still runs.
    val toolWindow = toolWindowManager.getToolWindow("StudioBot")
    toolWindow?.activate(null)

    // The model chosen in the chat settings is used when the provider knows it, else the first
    // model listed. With no model at all, the function returns before the query is sent.
    val chatModelId = StudioBotAppSettings.getInstance().chatModelId.value
    val model = chatModelId?.let { ModelApiProvider.findModel(it) } ?: ModelApiProvider.getModels().firstOrNull() ?: return

    // runBlocking holds the calling thread until the conversation is configured and the query has
    // been submitted, so the two steps keep this order.
    runBlocking {
        conversation.configureWith(
            model,
            RunConfig(),
            GenerationConfig.defaultForAgent()
        )
        // Only the description is sent; both extra lists are empty.
        conversation.submitUserQuery(description, emptyList(), emptyList())
    }
}

/**
 * V1: runs the deep link logic agent and its sub-agents on the pinned Studio Bot session.
 */
private fun runV1Logic(project: Project,
                       selectedActivityData: ActivityData,
                       activityFullName: String,
                       description: String,
                       sampleUrl: String) {
  // V1 hands a ready-built manager agent to the bot tool window service, which runs it on the
  // pinned session with the description and a progress title.
  val botToolWindowService = BotToolWindowService.getInstance(project)
  botToolWindowService.runAgentOnPinnedSession(
    if (StudioFlags.APP_LINKS_ASSISTANT_INTEGRATE_MANIFEST_UPDATE_IN_AGENT.get()) {
      // The V1 discovery sub-agent works from the task description, whereas the older one at the
      // else branch gets the activity name and sample URL instead.
      val codeDiscoverySubAgent = CodeDiscoverySubAgentV1(description, project)
      val launchVerificationSubAgent =
        LaunchVerificationSubAgentV1(
          description,
          selectedActivityData.module.name,
          activityFullName,
          sampleUrl,
          project,
        )
      // The generation sub-agent holds the discovery and launch-verification instances, so those
      // two are built first and shared with the manager below.
      val logicGenerationSubAgent =
        LogicGenerationSubAgentV1(
          description,
          activityFullName,
          sampleUrl,
          project,
          codeDiscoverySubAgent,
          launchVerificationSubAgent,
        )
      val logicReviewSubAgent =
        LogicReviewSubAgentV1(description, activityFullName, project)
      // The manager receives the same sub-agent instances the generation sub-agent holds.
      DeepLinkLogicAgentV1(
        project,
        description,
        codeDiscoverySubAgent,
        logicGenerationSubAgent,
        logicReviewSubAgent,
        launchVerificationSubAgent,
      )
    } else {
      val codeDiscoverySubAgent = CodeDiscoverySubAgent(activityFullName, sampleUrl, project)
      val launchVerificationSubAgent =
        LaunchVerificationSubAgent(
          description,
          selectedActivityData.module.name,
          activityFullName,
          sampleUrl,
          project,
        )
      val logicGenerationSubAgent =
        LogicImplementationSubAgent(
          description,
          activityFullName,
          sampleUrl,
          project,
          codeDiscoverySubAgent,
          launchVerificationSubAgent,
        )
      DeepLinkLogicAgent(
        project,
        description,
        codeDiscoverySubAgent,
        logicGenerationSubAgent,
        launchVerificationSubAgent,
      )
    },
    description,
    "Generating Deep Link Logic",
  )
}
