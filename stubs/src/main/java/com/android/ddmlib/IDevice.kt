// Stand-in for the Android debug bridge library: a connected device. The stand-in device runs nothing; it
// records each shell command (AndroidDebugBridge.shellCommands) and answers `am start` with the intent it starts.
package com.android.ddmlib

import com.android.sdklib.AndroidVersion

interface IDevice {
  val serialNumber: String
  val version: AndroidVersion

  /** Runs [command] in the device's shell and returns its output. */
  fun executeShellCommand(command: String): String
}

internal class StandInDevice(override val serialNumber: String, apiLevel: Int) : IDevice {
  override val version = AndroidVersion(apiLevel)

  override fun executeShellCommand(command: String): String {
    AndroidDebugBridge.shellCommands += command
    val words = shellWords(command)
    if (words.take(2) != listOf("am", "start")) return ""
    val options = mutableMapOf<String, MutableList<String>>()
    words.drop(2).windowed(2).filter { it[0].startsWith("-") }.forEach { (option, value) ->
      options.getOrPut(option) { mutableListOf() } += value
    }
    val parts = listOfNotNull(
      options["-a"]?.let { "act=${it.first()}" },
      options["-c"]?.let { "cat=[${it.joinToString(",")}]" },
      options["-d"]?.let { "dat=${it.first()}" },
      options["-n"]?.let { "cmp=${it.first()}" },
    )
    return "Starting: Intent { ${parts.joinToString(" ")} }"
  }

  /** Splits a shell command line into words, honouring single and double quotes and backslashes. */
  private fun shellWords(command: String): List<String> {
    val words = mutableListOf<String>()
    val word = StringBuilder()
    var inWord = false
    var quote: Char? = null
    var i = 0
    while (i < command.length) {
      val c = command[i]
      when {
        quote != null && c == quote -> quote = null
        quote == '\'' -> word.append(c)
        c == '\\' && i + 1 < command.length -> { i++; if (command[i] != '\n') word.append(command[i]); inWord = true }
        quote == '"' -> word.append(c)
        c == '\'' || c == '"' -> { quote = c; inWord = true }
        c.isWhitespace() -> if (inWord) { words += word.toString(); word.clear(); inWord = false }
        else -> { word.append(c); inWord = true }
      }
      i++
    }
    if (inWord) words += word.toString()
    return words
  }
}
