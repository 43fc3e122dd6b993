package com.google.urlassistant.util

import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

/** The URLs read from a CSV file, or why none could be read. */
sealed class CsvParseResult {
  data class Success(val urls: List<String>) : CsvParseResult()

  data class Failure(val message: String) : CsvParseResult()
}

object CsvUrlParser {
  private val URL_START = Regex("""^[A-Za-z][A-Za-z0-9+.-]*://\S+$""")

  /**
   * Reads every cell of the CSV file that holds a URL ("scheme://..."), row by row, dropping
   * repeats. Quoted cells may hold commas, line breaks and doubled quotes. Other cells, such as a
   * header row, are skipped. A file that cannot be read or holds no URL gives [CsvParseResult.Failure].
   */
  fun parseUrlsFromCsv(file: VirtualFile): CsvParseResult {
    val text =
      try {
        String(file.contentsToByteArray(), Charsets.UTF_8).removePrefix("\uFEFF")
      } catch (e: IOException) {
        return CsvParseResult.Failure("Cannot read ${file.name}: ${e.message}")
      }
    val urls = parseCells(text).map(String::trim).filter { URL_START.matches(it) }.distinct()
    return if (urls.isEmpty()) {
      CsvParseResult.Failure("No URL found in ${file.name}")
    } else {
      CsvParseResult.Success(urls)
    }
  }

  private fun parseCells(text: String): List<String> {
    val cells = mutableListOf<String>()
    val cell = StringBuilder()
    var inQuotes = false
    var i = 0
    while (i < text.length) {
      val c = text[i]
      when {
        inQuotes && c == '"' && text.getOrNull(i + 1) == '"' -> {
          cell.append('"')
          i++
        }
        c == '"' -> inQuotes = !inQuotes
        !inQuotes && (c == ',' || c == '\n' || c == '\r') -> {
          cells.add(cell.toString())
          cell.clear()
        }
        else -> cell.append(c)
      }
      i++
    }
    cells.add(cell.toString())
    return cells
  }
}
