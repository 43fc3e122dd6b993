// Stand-in for the IDE's agent framework: the `ask_user` tool (see StandInTool), in both API versions, and the
// answer state whose JSON the tool gives the model.
package com.google.aiplugin.agents.tools.ui

import com.google.aiplugin.agents.StandInTool

sealed class AskUserToolState {
  data class Answered(val answers: List<String>) : AskUserToolState()
}

class AskUserTool : StandInTool("ask_user")

class AskUserToolV1 : StandInTool("ask_user")
