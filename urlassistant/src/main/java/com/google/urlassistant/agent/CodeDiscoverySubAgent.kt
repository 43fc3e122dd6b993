/*
 * Runs code discovery as an agent tool in two phases. First, a search agent that can only list
 * files, search code, grep and ask the user returns a JSON list of paths, which are resolved on
 * the local file system, deduplicated and queued. Then rounds of up to three read-only summarizer
 * agents each summarize a batch of files in parallel, and their JSON replies fill a map from path
 * to summary. setEnvironment must be called before the handler runs, and each run clears the
 * shared queue, seen-set and summary map before streaming all agent output.
 */
package com.google.urlassistant.agent

import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.configuration.ContextSharingSettingsProvider
import com.android.tools.idea.studiobot.prompts.Prompt
import com.android.tools.idea.studiobot.prompts.impl.PromptBuilderImpl
import com.google.aiplugin.agents.AgentTool
import com.google.aiplugin.agents.AgentToolHandler
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.LlmAgent
import com.google.aiplugin.agents.NoArgs
import com.google.aiplugin.agents.RunConfig
import com.google.aiplugin.agents.ToolsProvider
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ui.AskUserTool
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.urlassistant.util.AgentUtils
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import org.jetbrains.annotations.VisibleForTesting

/**
 * Tool with no arguments; activityFullName and sampleUrl are used only to build taskRequirement,
 * which is substituted into both prompts.
 */
class CodeDiscoverySubAgent(
  activityFullName: String,
  sampleUrl: String,
  private val project: Project,
) : AgentTool<NoArgs> {
  companion object {
    // Upper bound of files summarized in one code discovery run.
    const val MAX_FILES_TO_READ = 20
    /**
     * Files given to one summarizer agent per round; with three pooled agents a round takes at
     * most 15 files, so the 20-file cap is reached in two rounds, 15 then 5.
     */
    const val BATCH_SIZE_PER_AGENT = 5
  }

  override val name: String = "code_discovery"
  override val description: String =
    "Explore the codebase to find relevant files for the deep link implementation task."
  private val logger = Logger.getInstance(CodeDiscoverySubAgent::class.java)

  // Sub-agent that searches for candidate files.
  private val fileSearchAgent =
    LlmAgent(
      tools =
        ToolsProvider.getTools(project)
          .filter {
            // Only tools from ToolsProvider whose names appear in this set are kept; ask_user is
            // then added if the provider did not supply it.
            setOf(
                "list_files",
                "code_search",
                "grep",
                "ask_user",
              )
              .contains(it.name)
          }
          // The search agent must always be able to ask the user.
          .let { tools -> if (tools.none { it.name == "ask_user" }) tools + AskUserTool() else tools }
          .toSet()
    )

  // Sub-agents that summarize the found files in parallel.
  private val fileSummarizeAgentsPool: List<LlmAgent> =
    List(3) {
      // Non-interactive agents limited to read_file; runFileSummarization picks one by batch
      // index, so pool size times BATCH_SIZE_PER_AGENT bounds the files in a round.
      LlmAgent(
        tools = ToolsProvider.getTools(project).filter { setOf("read_file").contains(it.name) }.toSet(),
        isInteractive = false,
      )
    }

  // Files to discover and to summarize
  private val filesToSummarize: Queue<String> = ConcurrentLinkedQueue()
  /**
   * Written from summarizer flows that merge runs concurrently, hence the concurrent map;
   * getFileSummaries returns this same instance.
   */
  private val filesSummarized = ConcurrentHashMap<String, String>()
  /**
   * Every resolved path queued during the run; it stops duplicates from being queued twice, and
   * when no summaries exist it separates a failed summarization (non-empty) from a search that
   * found nothing (empty).
   */
  private val allSeenFiles = ConcurrentHashMap.newKeySet<String>()
  /**
   * Set only by setEnvironment; running the handler before that call throws
   * UninitializedPropertyAccessException when these are read.
   */
  private lateinit var model: Model
  private lateinit var runConfig: RunConfig
  private lateinit var generationConfig: GenerationConfig
  private val gson = Gson()

  /**
   * Built once at construction; it replaces the {taskRequirement} placeholder in both templates at
   * run time.
   */
  private val taskRequirement =
    "Generate deep link logic to handle URLs like '$sampleUrl' for $activityFullName"
  /**
   * $MAX_FILES_TO_READ is interpolated by Kotlin at construction, while {taskRequirement} is a
   * literal placeholder swapped with String.replace when the prompt is built.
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
      Keep up to $MAX_FILES_TO_READ files and do not include test files.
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
   * {filesToRead} is replaced with the batch's paths joined by ", ", so each summarizer sees only
   * its own batch.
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
   * Returns the live map rather than a copy, so a later run clears what earlier callers hold.
   */
  fun getFileSummaries(): Map<String, String> = filesSummarized

  /**
   * The ToolContext and args are unused; the handler passes the environment stored by
   * setEnvironment.
   */
  override fun createHandler(context: ToolContext, args: NoArgs): AgentToolHandler {
    return object : AgentToolHandler {
      override suspend fun run(context: InvocationContext): Flow<Content> {
        return runCodeDiscovery(context, model, runConfig, generationConfig)
      }
    }
  }

  fun setEnvironment(model: Model, runConfig: RunConfig, generationConfig: GenerationConfig) {
    this.model = model
    this.runConfig = runConfig
    this.generationConfig = generationConfig
  }

  /**
   * Clears all three collections; runCodeDiscovery calls this first so results never carry over
   * between runs.
   */
  fun reset() {
    filesSummarized.clear()
    allSeenFiles.clear()
    filesToSummarize.clear()
  }

  @VisibleForTesting
  fun runCodeDiscovery(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    // A cold flow: nothing runs until it is collected, and each collection performs a full, fresh
    // discovery.
    return flow {
      reset()
      emit(
        Content.TextContent(
          "I can explore the code base to find relevant files for the task. This allows me to know more about the project but it takes a few minutes."
        )
      )
      // Search must finish before summarization because summarization drains the queue that the
      // search fills; emitAll runs them in sequence.
      emitAll(runFileSearchAgent(context, model, runConfig, generationConfig))
      emitAll(runFileSummarization(context, model, runConfig, generationConfig))
      // Three outcomes: some summaries stored, files found but none summarized, or no file found
      // at all.
      if (filesSummarized.isNotEmpty()) {
        emit(Content.TextContent("Now I have a good understanding of relevant files."))
        emitAgentOnlyStatus("Code discovery is done.", filesSummarized.size)
      } else if (allSeenFiles.isNotEmpty()) {
        emit(
          Content.TextContent(
            "I failed to explore relevant files. Let me work on your task directly."
          )
        )
        emitAgentOnlyStatus("Code discovery failed to summarized any files.")
      } else {
        // Reached when the search produced no existing file path, which includes the user choosing
        // to skip, since the prompt asks for an empty array then.
        emit(
          Content.TextContent(
            "I skipped file exploration. Let me work on your task directly."
          )
        )
        emitAgentOnlyStatus("Code discovery is skipped by the user.")
      }
      emit(Content.TextContent("\n\n"))
    }
  }

  private fun runFileSearchAgent(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    return flow {
      // The prompt is pure text with an empty file list.
      val searchPrompt =
        PromptBuilderImpl(project)
          .apply {
            userMessage {
              text(
                searchPromptTemplate.replace("{taskRequirement}", taskRequirement),
                emptyList(),
              )
            }
          }
          .build()
      // A prompt carrying file context, through chunk file references or user-attached files, may
      // only be sent when context sharing is allowed for the project; otherwise the flow fails
      // with IllegalStateException before any model call.
      val usedAnyFiles = searchPrompt.messages.any {
        m -> m.chunks.any { it.filesUsed.isNotEmpty() }
          || (m is Prompt.ContextMessage && m.files.any { it.attachedByUser })
      }
      if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        throw IllegalStateException(
          "User has not enabled context sharing. " +
            "This setting must be checked before building a prompt that used any files as context."
        )
      }
      // onEach forwards every item to the caller as it arrives, while only text items are kept and
      // concatenated so the JSON block can be parsed after the agent finishes.
      val searchOutput =
        fileSearchAgent
          .run(context, model, searchPrompt, runConfig, generationConfig)
          .onEach { emit(it) }
          .filterIsInstance<Content.TextContent>()
          .toList()
          .joinToString("") { it.text }
      // Unparseable output yields an empty list here, so nothing is queued.
      addFilesToSummarize(parseTextToGetFilePaths(searchOutput))
    }
  }

  private fun runFileSummarization(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    return flow {
      // Counts files dispatched, not files successfully summarized, so failed files still use up
      // the 20-file budget.
      var filesSent = 0
      // Each iteration is one round of parallel summarizers; the loop ends when the cap is reached
      // or the queue yields nothing new.
      while (filesSent < MAX_FILES_TO_READ) {
        val filesToSummarizeThisRound = ArrayList<String>()
        // Fills the round up to the pool capacity without passing the cap: e.g. with 30 queued
        // paths, round one takes 15 (filesSent 0), and round two stops at 5 because 15 + 5 = 20.
        while (
          filesToSummarizeThisRound.size < fileSummarizeAgentsPool.size * BATCH_SIZE_PER_AGENT &&
            filesSent + filesToSummarizeThisRound.size < MAX_FILES_TO_READ
        ) {
          // poll returns null on an empty queue, which ends filling early.
          val filePathFromQueue = filesToSummarize.poll() ?: break
          // Paths already summarized in an earlier round are dropped without counting toward the
          // round or the cap.
          if (!filesSummarized.containsKey(filePathFromQueue)) {
            filesToSummarizeThisRound.add(filePathFromQueue)
          }
        }
        if (filesToSummarizeThisRound.isEmpty()) break
        // Splits the round into batches of five, and the batch index picks the pooled agent; e.g.
        // 12 files become batches of 5, 5 and 2 for agents 0, 1 and 2. The round size limit keeps
        // the index within the pool.
        val results =
          filesToSummarizeThisRound.chunked(BATCH_SIZE_PER_AGENT).mapIndexed { i, files ->
            runFileSummarizeAgent(
              context,
              model,
              runConfig,
              files,
              fileSummarizeAgentsPool[i],
              generationConfig,
            )
          }
        // merge collects the batch flows concurrently and interleaves their content; emitAll
        // returns only after all finish, so every summary of this round is stored before the next
        // round checks filesSummarized.
        emitAll(results.merge())
        // Failed files are not requeued; they only count against the cap.
        filesSent += filesToSummarizeThisRound.size
      }
    }
  }

  private fun runFileSummarizeAgent(
    context: InvocationContext,
    model: Model,
    runConfig: RunConfig,
    filesToRead: List<String>,
    llmAgent: LlmAgent,
    generationConfig: GenerationConfig,
  ): Flow<Content> {
    return flow {
      val summarizationPrompt =
        PromptBuilderImpl(project)
          .apply {
            userMessage {
              text(
                summarizationPromptTemplate
                  .replace("{taskRequirement}", taskRequirement)
                  .replace("{filesToRead}", filesToRead.joinToString(", ")),
                emptyList(),
              )
            }
          }
          .build()
      // Same context-sharing check as the search prompt, applied to each batch before its agent
      // runs.
      val usedAnyFiles = summarizationPrompt.messages.any {
        m -> m.chunks.any { it.filesUsed.isNotEmpty() }
          || (m is Prompt.ContextMessage && m.files.any { it.attachedByUser })
      }
      if (usedAnyFiles && !ContextSharingSettingsProvider.isContextSharingAllowed(project)) {
        throw IllegalStateException(
          "User has not enabled context sharing. " +
            "This setting must be checked before building a prompt that used any files as context."
        )
      }
      // Streams the agent's content to the caller while collecting its text for JSON parsing.
      val summarizationOutput =
        llmAgent
          .run(context, model, summarizationPrompt, runConfig, generationConfig)
          .onEach { emit(it) }
          .filterIsInstance<Content.TextContent>()
          .toList()
          .joinToString("") { it.text }
      // A null result from a parse failure adds nothing, nor does an entry without a path or
      // summary. A path listed twice keeps its last summary.
      parseSummarizationOutputJson(summarizationOutput)?.forEach {
        if (it.filePath != null && it.fileSummary != null) filesSummarized[it.filePath] = it.fileSummary
      }
    }
  }

  /**
   * Paths that do not resolve to a local file are dropped by mapNotNull, and directories are
   * skipped, so only existing regular files are queued.
   */
  private fun addFilesToSummarize(newFilePaths: List<String>) {
    for (virtualFile in
      newFilePaths.mapNotNull { LocalFileSystem.getInstance().findFileByPath(it) }) {
      if (virtualFile.isDirectory) {
        continue
      }
      // Queues the resolved VirtualFile path; add returns false for a path already seen this run,
      // so each file is queued once.
      if (allSeenFiles.add(virtualFile.path)) {
        filesToSummarize.offer(virtualFile.path)
      }
    }
  }

  /**
   * Extension on FlowCollector so it can emit from inside the flow builders above; the message is
   * wrapped for the manager agent and tagged with IS_FINAL_AGENT_RESPONSE in its metadata.
   */
  private suspend fun FlowCollector<Content>.emitAgentOnlyStatus(
    statusDescription: String,
    filesSummarizedCount: Int = 0,
  ) {
    // The default count of 0 selects the no-summaries text; only the success path passes the map
    // size.
    val details =
      when (filesSummarizedCount > 0) {
        true ->
          "During code discovery, I summarized $filesSummarizedCount files.\n" +
            "I already shared the file paths and summaries with other tools."
        false -> "Without code summaries, the task can still be continued."
      }
    // trimMargin strips indentation up to each '|' so the tags start at column zero.
    val agentOnlyText =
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
    emit(
      Content.TextContent(
        text = agentOnlyText,
        metadata = mapOf("IS_FINAL_AGENT_RESPONSE" to true),
      )
    )
  }

  /**
   * Extracts the fenced JSON block and reads it as a string list; a null from Gson, which happens
   * for empty input, becomes an empty list, and any parse exception is logged and also gives an
   * empty list.
   */
  private fun parseTextToGetFilePaths(textWithJsonBlock: String): List<String> {
    val textToSearch = AgentUtils.extractJsonBlock(textWithJsonBlock)
    return try {
      val type = object : TypeToken<List<String>>() {}.type
      gson.fromJson<List<String>>(textToSearch, type) ?: emptyList()
    } catch (e: Exception) {
      logger.warn("Failed to parse file paths JSON", e)
      emptyList()
    }
  }

  /**
   * Unlike the path parser, this returns null on failure, and the caller's safe call turns that
   * into no entries.
   */
  private fun parseSummarizationOutputJson(
    jsonString: String,
  ): List<FileSummary>? {
    val textToSearch = AgentUtils.extractJsonBlock(jsonString)
    return try {
      val type = object : TypeToken<List<FileSummary>>() {}.type
      gson.fromJson<List<FileSummary>>(textToSearch, type)
    } catch (e: Exception) {
      logger.warn("Failed to parse file summary JSON", e)
      null
    }
  }

  /**
   * Both fields are nullable because Gson fills missing JSON keys with null regardless of Kotlin
   * types; the caller skips entries where either is null.
   */
  private data class FileSummary(
    @SerializedName("file_path") val filePath: String?,
    @SerializedName("file_summary") val fileSummary: String?,
  )
}
