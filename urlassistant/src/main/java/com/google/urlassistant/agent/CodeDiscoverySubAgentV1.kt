/*
 * Runs a two-stage code discovery as an agent tool. First a search LLM agent, given the task
 * requirement, returns a JSON list of file paths. Then a pool of three summarizing agents reads
 * those files in concurrent batches and returns JSON per-file summaries. runCodeDiscovery drives
 * the sequence: it clears shared state, streams the search agent's output while queuing the paths
 * it found, then drains that queue into the summarizers, whose results land in a concurrent map
 * that getFileSummaries exposes. Content from both stages is forwarded to the caller's flow as it
 * arrives. The run ends with a user-facing status line plus an agent-only message flagged as the
 * final response.
 */
package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ui.AskUserToolV1
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.studiobot.agentsdk.tools.NoArgs
import com.google.urlassistant.util.AgentUtils
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import org.jetbrains.annotations.VisibleForTesting
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A sub-agent that discovers relevant files based on a task description.
 *
 * This agent uses a search agent to find relevant files and then a summarize agent to summarize the
 * content of those files.
 *
 * @param taskRequirement The task description for which to find relevant files.
 * @param project The current project.
 * @property name The name of the agent tool.
 * @property description The description of the agent tool.
 */
class CodeDiscoverySubAgentV1(
  private val taskRequirement: String,
  private val project: Project,
) : AgentTool<NoArgs> {
  /**
   * Used as the tool's name; the agent-only message built below tells the manager agent not to
   * call code_discovery again.
   */
  override val name = "code_discovery"
  override val description =
    "Explore the codebase to find relevant files for the deep link implementation task."

  private val logger = Logger.getInstance(CodeDiscoverySubAgentV1::class.java)

  private val fileSearchAgent: LlmAgent
  /**
   * Fixed at three agents in init; runFileSummarization indexes it by batch number, so at most
   * three batches may run per round.
   */
  private val fileSummarizeAgentsPool: List<LlmAgent>

  /**
   * Filled by addFilesToSummarize after the search stage and polled by runFileSummarization;
   * allSeenFiles guards the offer, so a path enters at most once per run.
   */
  private val filesToSummarize: Queue<String> = ConcurrentLinkedQueue()
  /**
   * Maps path to summary and is written by summarizing agents whose flows run merged and
   * concurrently; a path reported twice keeps the last summary written.
   */
  private val filesSummarized = ConcurrentHashMap<String, String>()
  /**
   * Holds every resolved, non-directory path the search produced this run; it drops duplicates and
   * tells a failed summarization apart from an empty search result.
   */
  private val allSeenFiles = ConcurrentHashMap.newKeySet<String>()

  private val gson = Gson()

  /**
   * The {taskRequirement} placeholder is filled by plain String.replace in runFileSearchAgent; the
   * reply must hold a json block with a string array, which parseTextToGetFilePaths reads.
   */
  private val searchPromptTemplate =
    """
You are an expert in Android development and project structure.
Your task is to find relevant files to prepare for a future implementation requirement: {taskRequirement}.
Note that this future implementation requirement is for you context. Do not start implementation.

1. Use the `ask_user` tool to ask if the user wants to "continue" or "skip the file exploration".
If the user choose to skip, output the required format with an empty array.
2.  Generate phrases for the `code_search` tool and words for the `grep` tool.
For example, when adding deep link support for https://www.example.com/playlist?name=new%20releases,
you can make multiple `code_search` tool calls to find navigation code such as "deep link playlist", "app link navigation", "playlist navigation";
you can make multiple `code_search` tool calls to find UI code such as "playlist fragment", "playlist screen";
you can make multiple `code_search` tool calls to find converter logic such as "get playlist id by name";
you can use one `grep` tool to search multiple single keywords, such as "nav|navigation|deeplink|playlist";
and you can `list_files` tool to list the tree structure under a directory.
3.  You can make multiple `code_search` and `grep` tool calls in one response to speed up the code exploration.
4.  Sort the found files by their relevance to the requirement.
Select the most relevant files based on the file path and name.
Keep up to 20 files and do not include test files.
5.  The file paths should be displayed as code.
The code is a markdown block starting from "```json" and closing with backticks "```". For example:
<Code>
```json
["/absolute/path/to/file.kt", "/absolute/path/to/another/file.kt"]
```
</Code>
**WARNING:** THE FILE PATHS MUST MATCH THE RESULT OBTAINED FROM `code_search` AND `grep` TOOL.
A SINGLE TYPO TO THE PATH WILL CAUSE FUTURE ERRORS. THIS IS EXTREMELY IMPORTANT!
"""
      .trimIndent()

  /**
   * Both placeholders are filled in runFileSummarizeAgent; with files /a.kt and /b.kt the template
   * shows [/a.kt, /b.kt]. The reply's json array is read into FileSummary objects.
   */
  private val summarizationPromptTemplate =
    """
You are an expert in Android development.
Your task is to summarize the provided files to prepare for a future implementation requirement: {taskRequirement}.
Note that this future implementation requirement is for you context. Do not start implementation.
The user is waiting so think less and output faster.

The target files to summarize are: [{filesToRead}]

Detail Task:
  * Use `read_file` tool to read from the target files list.
  * Each tool call can only input one file absolute path, but you can send many tool calls in your one response.
  * Summarize each target file in 300 words to provide structural and insightful description of the file contents.
  * Output the summary to the "file_summary" field.

The summary should be displayed as code.
The code is a markdown block starting from "```json" and closing with backticks "```". For example:
<Code>
```json
[
  {
    "file_path": "/absolute/path/to/file.kt",
    "file_summary": "<the summary text of the file>"
  }
]
```
</Code>
"""
      .trimIndent()

  /**
   * Fields are nullable because Gson leaves a missing key null; entries lacking either field are
   * skipped when summaries are stored.
   */
  private data class FileSummary(
    @SerializedName("file_path") val filePath: String?,
    @SerializedName("file_summary") val fileSummary: String?,
  )

  init {
    // The search agent gets only these four tools, picked from the project's tool list by name.
    val fileSearchToolNames = setOf("list_files", "code_search", "grep", "ask_user")
    val allTools = ToolsProvider.getTools(project).filter { it.name in fileSearchToolNames }
    // Make sure the search agent can always ask the user.
    val tools =
      (if (allTools.none { it.name == "ask_user" }) allTools + AskUserToolV1() else allTools)
        .toSet()

    fileSearchAgent = LlmAgent(extraTools = tools)

    // Each of the three agents gets only read_file and runs without progress display; the pool
    // size caps how many batches run at once.
    fileSummarizeAgentsPool = List(3) {
      val summarizeTools =
        ToolsProvider.getTools(project).filter { it.name in setOf("read_file") }.toSet()
      LlmAgent(extraTools = summarizeTools, showProgress = false)
    }
  }

  companion object {
    /**
     * Matches the prompt's limit of 20 files, and also caps how many files are sent for
     * summarization in one run, whatever the search returns.
     */
    const val MAX_FILES_TO_READ = 20
    const val BATCH_SIZE_PER_AGENT = 5
  }

  /** Returns a map of summarized files and their summaries. */
  fun getFileSummaries(): Map<String, String> {
    // Returns the live map rather than a copy, so a later reset or run changes what the caller
    // holds.
    return filesSummarized
  }

  override fun createHandler(context: ToolContext, args: NoArgs): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(invocationContext: InvocationContext): Flow<Content> {
        // Args are NoArgs, so the handler only delegates to the discovery flow with the invocation
        // context.
        return runCodeDiscovery(invocationContext)
      }
    }
  }

  /**
   * The instance keeps its collections between runs, so they must be cleared before each new run.
   */
  fun reset() {
    filesSummarized.clear()
    allSeenFiles.clear()
    filesToSummarize.clear()
  }

  @VisibleForTesting
  fun runCodeDiscovery(context: InvocationContext): Flow<Content> = flow {
    // Called inside the flow builder, so state is cleared only when the flow is collected, not
    // when it is created.
    reset()
    emit(
      Content.TextContent(
        "I can explore the code base to find relevant files for the task. " +
          "This allows me to know more about the project but it takes a few minutes."
      )
    )
    // The search stage must finish first: its final parse fills filesToSummarize, which the
    // summarization stage then drains.
    emitAll(runFileSearchAgent(context))
    emitAll(runFileSummarization(context))
    // Three outcomes: some summaries were stored; paths were found but none summarized, for
    // example when every summarizer reply failed to parse; or no resolvable path came back, as
    // happens when the user skips and the agent outputs an empty array.
    if (filesSummarized.isNotEmpty()) {
      emit(Content.TextContent("Now I have a good understanding of relevant files."))
      // Passes the count so the agent-only message states how many files were summarized.
      emitAgentOnlyStatus("Code discovery is done.", filesSummarized.size)
    } else if (allSeenFiles.isNotEmpty()) {
      emit(Content.TextContent("I failed to explore relevant files. Let me work on your task directly."))
      emitAgentOnlyStatus("Code discovery failed to summarized any files.")
    } else {
      emit(Content.TextContent("I skipped file exploration. Let me work on your task directly."))
      emitAgentOnlyStatus("Code discovery is skipped by the user.")
    }
    emit(Content.TextContent("\n\n"))
  }

  private fun runFileSearchAgent(context: InvocationContext): Flow<Content> = flow {
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage {
      text(searchPromptTemplate.replace("{taskRequirement}", taskRequirement), emptyList())
    }
    val prompt = promptBuilder.build()
    // A prompt that uses files as context needs context sharing to be enabled.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    // check throws IllegalStateException when file context is used while sharing is off, which
    // fails the flow before the agent runs.
    if (usedAnyFiles) {
      check(ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
    }
    // Each piece of agent output is forwarded to the caller as it arrives while text pieces are
    // also gathered; toList waits for the agent to finish, so parsing sees the whole reply joined
    // into one string.
    fileSearchAgent
      .run(context, prompt)
      .onEach { emit(it) }
      .filterIsInstance<Content.TextContent>()
      .toList()
      .joinToString("") { it.text }
      .let(::parseTextToGetFilePaths)
      .let(::addFilesToSummarize)
  }

  private fun runFileSummarization(context: InvocationContext): Flow<Content> = flow {
    // Counts files handed to agents across rounds, not files that were successfully summarized.
    var filesSent = 0
    // At most MAX_FILES_TO_READ files are handed to agents per run. With a pool of 3 and batches of
    // 5, the first round takes up to 15 files and the second up to 5 (20 - 15).
    while (filesSent < MAX_FILES_TO_READ) {
      val filesBatch = mutableListOf<String>()
      while (
        filesBatch.size < BATCH_SIZE_PER_AGENT * fileSummarizeAgentsPool.size &&
          filesSent + filesBatch.size < MAX_FILES_TO_READ
      ) {
        // Polled paths already in filesSummarized are discarded without being counted; an empty
        // queue ends the batch.
        val file = filesToSummarize.poll() ?: break
        if (!filesSummarized.containsKey(file)) {
          filesBatch.add(file)
        }
      }
      // No new files are left, so the run stops before reaching the cap.
      if (filesBatch.isEmpty()) break

      // At most 15 files are gathered per round, so chunking by 5 yields at most three batches,
      // one per pooled agent; for example, 12 files give batches of 5, 5 and 2.
      val batches = filesBatch.chunked(BATCH_SIZE_PER_AGENT)
      val summarizationFlows =
        batches.mapIndexed { index, batch -> runFileSummarizeAgent(context, batch, fileSummarizeAgentsPool[index]) }
      // merge runs the batch flows concurrently and interleaves their output; emitAll returns only
      // after all of them complete, so the next round starts afterward.
      emitAll(summarizationFlows.merge())

      filesSent += filesBatch.size
    }
  }

  /**
   * Each call builds its own prompt listing only its batch of paths and runs it on the given
   * pooled agent.
   */
  private fun runFileSummarizeAgent(
    context: InvocationContext,
    filesToRead: List<String>,
    llmAgent: LlmAgent,
  ): Flow<Content> = flow {
    val promptBuilder = PromptBuilderImpl(project)
    promptBuilder.userMessage {
      text(
        summarizationPromptTemplate
          .replace("{taskRequirement}", taskRequirement)
          .replace("{filesToRead}", filesToRead.joinToString(", ")),
        emptyList()
      )
    }
    val prompt = promptBuilder.build()
    // A prompt that uses files as context needs context sharing to be enabled.
    val usedAnyFiles =
      prompt.messages.any { message ->
        message.chunks.any { it.filesUsed.isNotEmpty() } ||
          (message is Prompt.ContextMessage && message.files.any { !it.attachedByUser })
      }
    if (usedAnyFiles) {
      check(ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        "User has not enabled context sharing. This setting must be checked before building a prompt that used any files as context."
      }
    }
    // Uses the same stream handling as the search stage; a parse failure yields null and stores
    // nothing, while complete entries are written into filesSummarized.
    llmAgent
      .run(context, prompt)
      .onEach { emit(it) }
      .filterIsInstance<Content.TextContent>()
      .toList()
      .joinToString("") { it.text }
      .let(::parseSummarizationOutputJson)
      ?.forEach { if (it.filePath != null && it.fileSummary != null) filesSummarized[it.filePath] = it.fileSummary }
  }

  private fun addFilesToSummarize(newFilePaths: List<String>) {
    // Paths that do not resolve on the local file system are dropped, as are directories; the
    // resolved VirtualFile path is stored rather than the raw string.
    newFilePaths
      .mapNotNull { LocalFileSystem.getInstance().findFileByPath(it) }
      .filter { !it.isDirectory }
      .forEach { file ->
        if (allSeenFiles.add(file.path)) {
          filesToSummarize.offer(file.path)
        }
      }
  }

  /**
   * Declared as an extension on the flow's collector so runCodeDiscovery can emit the message into
   * its running flow.
   */
  private suspend fun FlowCollector<Content>.emitAgentOnlyStatus(
    statusDescription: String,
    filesSummarizedCount: Int = 0,
  ) {
    val details = if (filesSummarizedCount > 0)
      "During code discovery, I summarized $filesSummarizedCount files.\n" +
        "I already shared the file paths and summaries with other tools."
    else "Without code summaries, the task can still be continued."
    // trimMargin strips each line up to and including its leading bar, so the tags start at column
    // zero.
    val agentOnlyMessage =
      """
      |<AgentOnlyMessage>
      |Above are the messages shown to user.
      |$statusDescription
      |$details
      |You don't need to call code_discovery tool again in the future, unless the user explicitly asks for code discovery in their follow-up.
      |Next, you as manager agent, should call other tools to start implementation and launch verification.
      |</AgentOnlyMessage>
      """
        .trimMargin()
    // The metadata flag marks this message as the final agent response.
    emit(
      Content.TextContent(agentOnlyMessage, metadata = mapOf("IS_FINAL_AGENT_RESPONSE" to true))
    )
  }

  private fun parseTextToGetFilePaths(textWithJsonBlock: String): List<String> {
    val jsonString = AgentUtils.extractJsonBlock(textWithJsonBlock)
    return try {
      // Gson returns null for empty input, which maps to an empty list; any parse error is logged
      // and also yields an empty list, so no files are queued.
      gson.fromJson<List<String>>(jsonString, object : TypeToken<List<String>>() {}.type) ?: emptyList()
    } catch (e: Exception) {
      logger.warn("Failed to parse file paths JSON", e)
      emptyList()
    }
  }

  private fun parseSummarizationOutputJson(jsonString: String): List<FileSummary>? {
    val json = AgentUtils.extractJsonBlock(jsonString)
    return try {
      // Unlike the path parser, a failure here returns null, which the caller's safe call turns
      // into no stored summaries.
      gson.fromJson<List<FileSummary>>(json, object : TypeToken<List<FileSummary>>() {}.type)
    } catch (e: Exception) {
      logger.warn("Failed to parse file summary JSON", e)
      null
    }
  }
}
