// Stand-in for the IDE's agent SDK: settings of an agent run (the agent framework's RunConfig).
package com.google.studiobot.datamodel.agents

typealias RunConfig = com.google.aiplugin.agents.RunConfig
