// Stand-in for the IDE's agent SDK: one chat conversation with an agent. Each user query is a turn: the
// agent runs on the conversation so far plus the query, and everything it streams is kept ([entries],
// [transcript]) and shown in the chat window (ChatToolWindow). Turns run one after another in the
// background; [awaitIdle] waits until all submitted turns are done.
package com.google.studiobot.agentsdk.conversations

import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.GenerationConfig
import com.android.tools.idea.studiobot.Model
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Agent
import com.google.aiplugin.agents.InvocationContext
import com.google.aiplugin.agents.RunConfig
import com.google.studiobot.agentsdk.models.ModelApiProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

class Conversation internal constructor(
  val project: Project,
  val agent: Agent,
  val displayName: String,
  scope: CoroutineScope,
) {
  enum class Author { USER, AGENT }

  data class Entry(val author: Author, val content: Content)

  private val entryList = CopyOnWriteArrayList<Entry>()
  private val listeners = CopyOnWriteArrayList<() -> Unit>()
  private val pendingTurns = MutableStateFlow(0)
  private val turns = Channel<suspend () -> Unit>(Channel.UNLIMITED)

  @Volatile private var model: Model? = null
  @Volatile private var runConfig = RunConfig()
  @Volatile private var generationConfig = GenerationConfig.defaultForAgent()

  /** The user's queries and the content the agent streamed, in order. */
  val entries: List<Entry>
    get() = entryList.toList()

  /** The conversation as the chat window shows it. */
  val transcript: String
    get() = render(entries)

  init {
    scope.launch {
      for (turn in turns) {
        try {
          turn()
        } finally {
          pendingTurns.update { it - 1 }
        }
      }
    }
  }

  suspend fun configureWith(model: Model, runConfig: RunConfig, generationConfig: GenerationConfig) {
    this.model = model
    this.runConfig = runConfig
    this.generationConfig = generationConfig
  }

  /** Queues the query as the next turn; [files] are the user's attachments. */
  suspend fun submitUserQuery(query: String, files: List<VirtualFile>, extraContent: List<Content>) {
    submit(query, files)
  }

  suspend fun awaitIdle() {
    pendingTurns.first { it == 0 }
  }

  internal fun submit(query: String, files: List<VirtualFile> = emptyList()) {
    pendingTurns.update { it + 1 }
    turns.trySend { runTurn(query, files) }
  }

  internal fun onChange(listener: () -> Unit) {
    listeners += listener
  }

  private suspend fun runTurn(query: String, files: List<VirtualFile>) {
    val history = historyMessages()
    val context = if (files.isEmpty()) emptyList() else listOf(Prompt.ContextMessage(files.map { Prompt.ContextFile(it, attachedByUser = true) }))
    val prompt = Prompt(history + context + Prompt.UserMessage(listOf(Prompt.TextChunk(query))))
    add(Entry(Author.USER, Content.TextContent(query)))
    val model = model
      ?: StudioBotAppSettings.getInstance().chatModelId.value?.let { ModelApiProvider.findModel(it) }
      ?: ModelApiProvider.getModels().firstOrNull()
    if (model == null) {
      add(Entry(Author.AGENT, Content.TextContent("Gemini is not available: sign in to use the assistant.")))
      return
    }
    try {
      agent.run(InvocationContext(project), model, prompt, runConfig, generationConfig).collect { add(Entry(Author.AGENT, it)) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      add(Entry(Author.AGENT, Content.TextContent("Error: ${e.message ?: e.javaClass.simpleName}")))
    }
  }

  /** Earlier turns as prompt messages: each query a user message, the agent's texts after it a model message. */
  private fun historyMessages(): List<Prompt.Message> {
    val messages = mutableListOf<Prompt.Message>()
    val modelChunks = mutableListOf<Prompt.Chunk>()
    fun flushModel() {
      if (modelChunks.isNotEmpty()) messages += Prompt.ModelMessage(modelChunks.toList())
      modelChunks.clear()
    }
    for (entry in entryList) {
      val text = (entry.content as? Content.TextContent)?.text ?: continue
      if (entry.author == Author.USER) {
        flushModel()
        messages += Prompt.UserMessage(listOf(Prompt.TextChunk(text)))
      } else {
        modelChunks += Prompt.TextChunk(text)
      }
    }
    flushModel()
    return messages
  }

  private fun add(entry: Entry) {
    entryList += entry
    listeners.forEach { it() }
  }

  override fun toString() = "Conversation($displayName)"

  private companion object {
    fun render(entries: List<Entry>): String = buildString {
      var author: Author? = null
      for (entry in entries) {
        if (entry.author != author) {
          if (isNotEmpty()) append("\n\n")
          append(if (entry.author == Author.USER) "You:\n" else "Gemini:\n")
          author = entry.author
        }
        when (val content = entry.content) {
          is Content.TextContent -> append(content.text)
          is Content.FunctionCallResponse -> append("[${content.call.name}] ${content.textResponse.orEmpty()}\n")
        }
      }
    }
  }
}
