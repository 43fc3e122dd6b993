// Stand-in for the IDE's agent SDK: one chat conversation with an agent. Each user query is a turn: the agent
// runs on the conversation so far plus the query, and everything it streams is kept ([entries], [transcript])
// and shown in the chat window (ChatToolWindow). Turns run one after another in the background.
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

class Conversation internal constructor(
  private val project: Project,
  private val agent: Agent,
  val displayName: String,
  private val scope: CoroutineScope,
) {
  enum class Author { USER, AGENT }

  data class Entry(val author: Author, val content: Content)

  /** The user's queries and the content the agent streamed, in order. */
  val entries = CopyOnWriteArrayList<Entry>()
  private val listeners = CopyOnWriteArrayList<() -> Unit>()
  @Volatile private var lastTurn: Job? = null
  @Volatile private var model: Model? = null
  @Volatile private var runConfig = RunConfig()
  @Volatile private var generationConfig = GenerationConfig.defaultForAgent()

  /** The conversation as the chat window shows it. */
  val transcript: String
    get() = buildString {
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

  suspend fun configureWith(model: Model, runConfig: RunConfig, generationConfig: GenerationConfig) {
    this.model = model
    this.runConfig = runConfig
    this.generationConfig = generationConfig
  }

  /** Queues the query as the next turn; [files] are the user's attachments. */
  suspend fun submitUserQuery(query: String, files: List<VirtualFile>, extraContent: List<Content>) {
    submit(query, files)
  }

  /** Waits until the turns submitted so far are done. */
  suspend fun awaitIdle() {
    lastTurn?.join()
  }

  @Synchronized
  internal fun submit(query: String, files: List<VirtualFile> = emptyList()) {
    val previous = lastTurn
    lastTurn = scope.launch {
      previous?.join()
      runTurn(query, files)
    }
  }

  internal fun onChange(listener: () -> Unit) {
    listeners += listener
  }

  private suspend fun runTurn(query: String, files: List<VirtualFile>) {
    val context = if (files.isEmpty()) emptyList() else listOf(Prompt.ContextMessage(files.map { Prompt.ContextFile(it, true) }))
    val prompt = Prompt(history() + context + Prompt.UserMessage(listOf(Prompt.TextChunk(query))))
    add(Entry(Author.USER, Content.TextContent(query)))
    val model = model
      ?: StudioBotAppSettings.getInstance().chatModelId.value?.let { ModelApiProvider.findModel(it) }
      ?: ModelApiProvider.getModels().firstOrNull()
      ?: return add(Entry(Author.AGENT, Content.TextContent("Gemini is not available: sign in to use the assistant.")))
    try {
      agent.run(InvocationContext(project), model, prompt, runConfig, generationConfig).collect { add(Entry(Author.AGENT, it)) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Throwable) {
      add(Entry(Author.AGENT, Content.TextContent("Error: ${e.message ?: e.javaClass.simpleName}")))
    }
  }

  /** Earlier turns as prompt messages: each query a user message, the agent's texts after it a model message. */
  private fun history(): List<Prompt.Message> {
    val messages = mutableListOf<Prompt.Message>()
    val modelChunks = mutableListOf<Prompt.Chunk>()
    fun flushModel() {
      if (modelChunks.isNotEmpty()) messages += Prompt.ModelMessage(modelChunks.toList())
      modelChunks.clear()
    }
    for (entry in entries) {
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
    entries += entry
    listeners.forEach { it() }
  }
}
