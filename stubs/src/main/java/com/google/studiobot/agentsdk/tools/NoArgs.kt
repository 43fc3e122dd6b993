// Stand-in for the IDE's agent SDK: the arguments of a tool that takes none (the agent framework's NoArgs).
package com.google.studiobot.agentsdk.tools

typealias NoArgs = com.google.aiplugin.agents.NoArgs
