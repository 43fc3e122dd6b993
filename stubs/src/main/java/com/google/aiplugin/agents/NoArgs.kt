// Stand-in for the IDE's agent framework: the arguments of a tool that takes none.
package com.google.aiplugin.agents

object NoArgs
