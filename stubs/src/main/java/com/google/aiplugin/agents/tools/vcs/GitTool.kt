// Stand-in for the IDE's agent framework: the `git` tool (see StandInTool).
package com.google.aiplugin.agents.tools.vcs

import com.google.aiplugin.agents.StandInTool

class GitTool : StandInTool("git")
