/*
 * Starts an AI agent that writes deep-link handling code for a chosen activity, given a sample
 * URL. addDeepLinkLogicUsingGemini builds one requirement string from the activity name and URL.
 * It then starts the agent at once if the assistant is available. Otherwise it shows an
 * advertising dialog and, on acceptance, waits under a modal progress for a ready model provider
 * and a non-empty model list, then starts the agent on the EDT. Flags pick the agent: runV2Logic
 * sends one manager configuration to a new chat conversation, while runV1Logic wires chained
 * sub-agents onto a pinned session.
 */
package com.google.urlassistant.ui

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.BotToolWindowService
import com.android.studio.ml.bot.StudioBotFlags
import com.android.tools.idea.concurrency.createCoroutineScope
import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.studiobot.StudioBot
import com.android.tools.idea.studiobot.ads.GeminiAdvertiser
import com.android.tools.idea.studiobot.ads.GeminiAdvertiserService
import com.android.tools.idea.studiobot.ads.GeminiFeature
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.google.studiobot.ui.api.ChatInteractionService
import com.google.studiobot.ui.api.ConversationTarget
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
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withModalProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun addDeepLinkLogicUsingGemini(
  project: Project,
  selectedActivityData: ActivityData,
  sampleUrl: String
): Boolean {
  // The name is read inside a read action. If activityClass or its qualifiedName is null, the
  // stored activityName is used instead.
  val activityFullName: String =
    ApplicationManager.getApplication().runReadAction<String> {
      selectedActivityData.activityClass?.qualifiedName ?: selectedActivityData.activityName
    }

  val taskRequirement =
    "Generate deep link logic to handle URLs like '$sampleUrl' for $activityFullName"

  // This is a local function, so the immediate path and the deferred path share the same captured
  // values. The V2 UI flag is checked only when the agent actually starts.
  fun startAgent() {
    if (StudioBotFlags.instance.isV2UiEnabled) {
      runV2Logic(
        project = project,
        selectedActivityData = selectedActivityData,
        activityFullName = activityFullName,
        taskRequirement = taskRequirement,
        sampleUrl = sampleUrl,
      )
    } else {
      runV1Logic(
        project = project,
        selectedActivityData = selectedActivityData,
        activityFullName = activityFullName,
        taskRequirement = taskRequirement,
        sampleUrl = sampleUrl,
      )
    }
  }

  // When the assistant is already available, the agent starts synchronously and the result is
  // true.
  if (StudioBot.getInstance().isAvailable()) {
    startAgent()
    return true
  }

  val advertiserDialog =
    GeminiAdvertiser.DialogInfo(UrlAssistantBundle.message("gemini.advertiser.description"))
  val advertiserService = project.service<GeminiAdvertiserService>()
  // advertise reports whether the user accepted the dialog. When it is false, nothing is scheduled
  // and the function returns false.
  val advertisingAccepted =
    advertiserService.advertise(project, GeminiFeature.GENERIC, advertiserDialog)

  if (advertisingAccepted) {
    // The wait runs in a project coroutine so this function can return right away. The modal
    // progress is cancellable, and cancelling it ends the coroutine before startAgent is reached.
    project.createCoroutineScope().launch {
      // Wait until a model provider is ready and models are available before starting the agent.
      withModalProgress(
        owner = ModalTaskOwner.guess(),
        title = UrlAssistantBundle.message("gemini.sign.in.progress.title"),
        cancellation = TaskCancellation.cancellable(),
      ) {
        // Suspends until the provider emits a non-null value whose state is Ready. Null emissions
        // fail the safe-call check and are skipped.
        ActiveModelProvider.getInstance().modelProvider.first {
          it?.state is ModelProvider.State.Ready
        }
        // Polls once per second with no upper limit. Only models appearing or the user cancelling
        // ends the loop.
        while (ModelApiProvider.getModels().isEmpty()) {
          delay(1000)
        }
      }
      // Switches to the EDT before startAgent, which creates the agent and touches tool-window
      // services.
      withContext(Dispatchers.EDT) { startAgent() }
    }
  }

  // When accepted, the agent starts later from the coroutine above.
  return advertisingAccepted
}

private fun runV2Logic(
  project: Project,
  selectedActivityData: ActivityData,
  activityFullName: String,
  taskRequirement: String,
  sampleUrl: String,
) {
  // V2 packs everything into a single manager configuration instead of separate sub-agents.
  val managerAgent =
    DeepLinkLogicAgentV2.createConfiguration(
      requirement = taskRequirement,
      activityData = selectedActivityData,
      activityFullName = activityFullName,
      sampleUrl = sampleUrl,
    )
  // NewConversation makes the query open a fresh conversation bound to managerAgent.
  // taskRequirement is the submitted text.
  project.createCoroutineScope().launch {
    val service = ChatInteractionService.getInstance(project)
    service.submitQueryInToolWindow(
      taskRequirement,
      target = ConversationTarget.NewConversation(managerAgent),
    )
  }
}

/**
 * Suppresses deprecation warnings raised by the V1 tool-window and agent APIs used below.
 */
@Suppress("DEPRECATION")
private fun runV1Logic(
  project: Project,
  selectedActivityData: ActivityData,
  activityFullName: String,
  taskRequirement: String,
  sampleUrl: String,
) {
  val botToolWindowService = BotToolWindowService.getInstance(project)

  // Both branches wire the same pipeline: code discovery feeds logic generation, which hands off
  // to launch verification, with review alongside in the V1 branch.
  if (StudioFlags.APP_LINKS_ASSISTANT_INTEGRATE_MANIFEST_UPDATE_IN_AGENT.get()) {
    val codeDiscoverySubAgent = CodeDiscoverySubAgentV1(taskRequirement, project)
    // The verification agent is built before the generation agent because generation takes it as
    // nextAgent. Discovery likewise comes first so it can be passed as previousAgent.
    val verificationSubAgent =
      LaunchVerificationSubAgentV1(
        requirement = taskRequirement,
        moduleName = selectedActivityData.module.name,
        launchableTargetName = activityFullName,
        sampleUrl = sampleUrl,
        project = project,
      )
    val generationSubAgent =
      LogicGenerationSubAgentV1(
        requirement = taskRequirement,
        launchableTargetName = activityFullName,
        sampleUrl = sampleUrl,
        project = project,
        previousAgent = codeDiscoverySubAgent,
        nextAgent = verificationSubAgent,
      )
    // The review sub-agent receives only the requirement, the activity name and the project. It
    // has no URL or module.
    val reviewSubAgent = LogicReviewSubAgentV1(taskRequirement, activityFullName, project)
    val configuration =
      DeepLinkLogicAgentV1(
        project = project,
        requirement = taskRequirement,
        codeDiscoverySubAgent = codeDiscoverySubAgent,
        logicGenerationSubAgent = generationSubAgent,
        logicReviewSubAgent = reviewSubAgent,
        launchVerificationSubAgent = verificationSubAgent,
      )
    // Runs the agent on the pinned session, using taskRequirement as the first prompt.
    botToolWindowService.runAgentOnPinnedSession(
      configuration = configuration,
      initialPrompt = taskRequirement,
      displayName = "Generating Deep Link Logic",
    )
  } else {
    // In this branch, discovery gets the activity name and sample URL instead of the requirement
    // text.
    val codeDiscoverySubAgent = CodeDiscoverySubAgent(activityFullName, sampleUrl, project)
    val verificationSubAgent =
      LaunchVerificationSubAgent(
        requirement = taskRequirement,
        moduleName = selectedActivityData.module.name,
        launchableTargetName = activityFullName,
        sampleUrl = sampleUrl,
        project = project,
      )
    val generationSubAgent =
      LogicImplementationSubAgent(
        requirement = taskRequirement,
        launchableTargetName = activityFullName,
        sampleUrl = sampleUrl,
        project = project,
        previousAgent = codeDiscoverySubAgent,
        nextAgent = verificationSubAgent,
      )
    // This configuration has no review sub-agent, so only discovery, implementation and
    // verification run.
    val configuration =
      DeepLinkLogicAgent(
        project = project,
        taskDescription = taskRequirement,
        codeDiscoverySubAgent = codeDiscoverySubAgent,
        logicImplementationSubAgent = generationSubAgent,
        launchVerificationSubAgent = verificationSubAgent,
      )
    botToolWindowService.runAgentOnPinnedSession(
      configuration = configuration,
      initialPrompt = taskRequirement,
      displayName = "Generating Deep Link Logic",
    )
  }
}
