// Stand-in for the host IDE's API: the two-sided text diff view. Each side is a read-only text area under its
// title; the lines of each side that are not part of the longest common line sequence are highlighted.
package com.intellij.diff.tools.util

import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.tools.util.base.DiffPanelBase
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Font
import java.awt.GridLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

class SimpleDiffPanel : DiffPanelBase() {
  private val changedLine = DefaultHighlighter.DefaultHighlightPainter(Color(0x99, 0xCC, 0xFF, 0x70))

  fun setRequest(request: SimpleDiffRequest?) {
    val texts = request?.contents?.map { it.text }.orEmpty()
    val sides = JPanel(GridLayout(1, maxOf(1, texts.size), 8, 0))
    val lines = texts.map { it.split("\n") }
    val common = if (lines.size == 2) commonLines(lines[0], lines[1]) else null
    texts.forEachIndexed { index, text ->
      val area = JTextArea(text).apply {
        isEditable = false
        font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
      }
      common?.get(index)?.let { kept ->
        lines[index].indices.filter { it !in kept }.forEach { line ->
          area.highlighter.addHighlight(area.getLineStartOffset(line), area.getLineEndOffset(line), changedLine)
        }
      }
      sides.add(JPanel(BorderLayout()).apply {
        add(JLabel(request?.contentTitles?.getOrNull(index) ?: ""), BorderLayout.NORTH)
        add(JScrollPane(area), BorderLayout.CENTER)
      })
    }
    setContent(JPanel(BorderLayout()).apply {
      request?.title?.let { add(JLabel(it), BorderLayout.NORTH) }
      add(sides, BorderLayout.CENTER)
    })
  }

  /** For each side, the indices of its lines that belong to a longest common subsequence of lines. */
  private fun commonLines(left: List<String>, right: List<String>): List<Set<Int>> {
    val lengths = Array(left.size + 1) { IntArray(right.size + 1) }
    for (i in left.indices.reversed()) {
      for (j in right.indices.reversed()) {
        lengths[i][j] = if (left[i] == right[j]) lengths[i + 1][j + 1] + 1 else maxOf(lengths[i + 1][j], lengths[i][j + 1])
      }
    }
    val keptLeft = HashSet<Int>()
    val keptRight = HashSet<Int>()
    var i = 0
    var j = 0
    while (i < left.size && j < right.size) {
      when {
        left[i] == right[j] -> { keptLeft.add(i++); keptRight.add(j++) }
        lengths[i + 1][j] >= lengths[i][j + 1] -> i++
        else -> j++
      }
    }
    return listOf(keptLeft, keptRight)
  }
}
