// Stand-in for the IDE's agent framework: the `ask_user` tool, which puts a question to the user (a Swing
// dialog; with no display it answers with an error) and answers the model with the JSON of
// AskUserToolState.Answered.
package com.google.aiplugin.agents.tools.ui

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.ToolHandler
import com.google.aiplugin.agents.tools.ToolContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

sealed class AskUserToolState {
  data class Answered(val answers: List<String>) : AskUserToolState()
}

/** [answerType] is `single_choice` (pick one of [options]) or free `text`. */
data class AskUserArgs(val question: String, val answerType: String = "text", val options: List<String> = emptyList())

class AskUserTool : Tool<AskUserArgs> {
  override val name: String = "ask_user"

  override fun getRunningDisplayText(args: AskUserArgs) = "Asking: ${args.question}"

  override fun getCompletedDisplayText(args: AskUserArgs) = "Asked: ${args.question}"

  override fun createHandler(context: ToolContext, args: AskUserArgs): ToolHandler = AskUserHandler(args)
}

/** The same tool, for agents of the earlier API. */
class AskUserToolV1 : Tool<AskUserArgs> by AskUserTool()

private class AskUserHandler(private val args: AskUserArgs) : ToolHandler {
  override suspend fun run(): String {
    if (GraphicsEnvironment.isHeadless()) return "Error: the user cannot be asked (no display)."
    val answer: String? = withContext(Dispatchers.Swing) {
      if (args.options.isNotEmpty()) {
        JOptionPane.showInputDialog(
          null, args.question, "Gemini", JOptionPane.QUESTION_MESSAGE, null, args.options.toTypedArray(), args.options.first(),
        ) as String?
      } else {
        JOptionPane.showInputDialog(null, args.question, "Gemini", JOptionPane.QUESTION_MESSAGE)
      }
    }
    if (answer == null) return "The user cancelled the question."
    return jacksonObjectMapper().writeValueAsString(AskUserToolState.Answered(listOf(answer)))
  }
}
