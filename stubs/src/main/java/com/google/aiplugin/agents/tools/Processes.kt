// Stand-in for the IDE's agent framework: runs a command line for the stand-in tools (git, Gradle).
package com.google.aiplugin.agents.tools

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.io.File
import java.util.concurrent.TimeUnit

internal class ProcessOutput(val exitCode: Int?, val output: String)

/** Runs [command] in [directory]; exitCode is null when it did not finish within [timeoutSeconds]. */
internal suspend fun runCommand(directory: File, command: List<String>, timeoutSeconds: Long): ProcessOutput =
  runInterruptible(Dispatchers.IO) {
    val output = File.createTempFile("stubs-tool", ".log")
    try {
      val process = ProcessBuilder(command).directory(directory).redirectErrorStream(true)
        .redirectOutput(output).start()
      try {
        val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        if (!finished) process.destroyForcibly()
        ProcessOutput(if (finished) process.exitValue() else null, output.readText())
      } catch (e: InterruptedException) {
        process.destroyForcibly()
        throw e
      }
    } finally {
      output.delete()
    }
  }
