// Stand-in for the IDE's agent framework: how a tool class describes itself and its result to the model.
package com.google.aiplugin.agents.tools

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolDescription(val summary: String, val description: String = "", val examples: Array<String> = [])

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ToolResult(val description: String)
