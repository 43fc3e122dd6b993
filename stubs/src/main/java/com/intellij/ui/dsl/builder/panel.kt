// Stand-in for the host IDE's API: the Kotlin UI DSL entry `panel { row { … } }`. It builds real Swing
// components in call order: a DialogPanel with one line per row (or group/separator), each line holding its
// cells left to right. Gaps and resizable rows/columns map onto GridBagLayout insets and weights.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.components.DslLabel
import com.intellij.ui.dsl.builder.components.DslLabelType
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.border.EmptyBorder

/**
 * Each row here becomes its own GridBagLayout panel stacked in a single column, so cells of
 * different rows never line up in shared columns, unlike the IDE's Kotlin UI DSL, whose rows all
 * place their cells on one common grid.
 */
fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel(GridBagLayout())
  val builder = PanelBuilder(dialogPanel)
  builder.init()
  builder.finish(fillHeight = true)
  return dialogPanel
}

/** Adds lines, top to bottom, to [container] (which has a GridBagLayout). */
private class PanelBuilder(private val container: JPanel) : Panel {
  private val rows = mutableListOf<RowBuilder>()

  override fun row(init: Row.() -> Unit): Row {
    val row = newRow()
    row.init()
    row.finish()
    return row
  }

  override fun group(title: String?, init: Panel.() -> Unit): Row {
    val box = JPanel(GridBagLayout()).apply { isOpaque = false }
    var line = 0
    if (title != null) {
      val header = JPanel(GridBagLayout()).apply { isOpaque = false }
      header.add(JLabel(title).apply { font = font.deriveFont(Font.BOLD) }, GridBagConstraints())
      header.add(JSeparator(), GridBagConstraints().apply {
        gridx = 1
        weightx = 1.0
        fill = GridBagConstraints.HORIZONTAL
        insets = Insets(0, 6, 0, 0)
      })
      box.add(header, lineConstraints(line++))
    }
    val content = JPanel(GridBagLayout()).apply {
      isOpaque = false
      border = EmptyBorder(0, if (title != null) 20 else 0, 0, 0)
    }
    box.add(content, lineConstraints(line))
    PanelBuilder(content).apply {
      init()
      finish(fillHeight = false)
    }
    val row = newRow()
    row.cell(box).resizableColumn().align(AlignX.FILL)
    row.finish()
    return row
  }

  override fun separator(): Row {
    val row = newRow()
    row.cell(JSeparator()).resizableColumn().align(AlignX.FILL)
    row.finish()
    return row
  }

  private fun newRow(): RowBuilder {
    val line = JPanel(GridBagLayout()).apply { isOpaque = false }
    val constraints = lineConstraints(rows.size).apply { insets = Insets(2, 0, 2, 0) }
    container.add(line, constraints)
    return RowBuilder(container, line, constraints).also { rows.add(it) }
  }

  /** Without a resizable row, a filler below the last row keeps the rows at the top. */
  fun finish(fillHeight: Boolean) {
    if (fillHeight && rows.none { it.isResizable }) {
      container.add(JPanel().apply { isOpaque = false }, lineConstraints(rows.size).apply { weighty = 1.0 })
    }
  }

  private fun lineConstraints(line: Int) = GridBagConstraints().apply {
    gridx = 0
    gridy = line
    weightx = 1.0
    fill = GridBagConstraints.HORIZONTAL
    anchor = GridBagConstraints.NORTHWEST
  }
}

/** Adds cells, left to right, to [line], which sits in [parent] under [constraints]. */
private class RowBuilder(
  private val parent: JPanel,
  private val line: JPanel,
  private val constraints: GridBagConstraints,
) : Row {
  private val cells = mutableListOf<CellBuilder<*>>()
  var isResizable = false
    private set

  override fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  override fun text(text: String): Cell<JEditorPane> {
    val html = if (text.trimStart().startsWith("<html>", ignoreCase = true)) text else text.replace("\n", "<br>")
    return cell(DslLabel(DslLabelType.LABEL).apply { this.text = html })
  }

  override fun <T : JComponent> cell(component: T): Cell<T> {
    val cellConstraints = GridBagConstraints().apply {
      gridx = cells.size
      gridy = 0
      anchor = GridBagConstraints.WEST
      insets = Insets(0, if (cells.isEmpty()) 0 else 6, 0, 0)
    }
    line.add(component, cellConstraints)
    return CellBuilder(line, component, cellConstraints).also { cells.add(it) }
  }

  override fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { actionListener(it) } })

  override fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

  override fun topGap(topGap: TopGap): Row = updateLine { insets = Insets(topGap.size, 0, insets.bottom, 0) }

  override fun bottomGap(bottomGap: BottomGap): Row = updateLine { insets = Insets(insets.top, 0, bottomGap.size, 0) }

  override fun resizableRow(): Row {
    isResizable = true
    return updateLine {
      weighty = 1.0
      fill = GridBagConstraints.BOTH
    }
  }

  /** Without a resizable column, a filler after the last cell keeps the cells at the left. */
  fun finish() {
    if (cells.none { it.isResizable }) {
      line.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply {
        gridx = cells.size
        weightx = 1.0
      })
    }
  }

  private fun updateLine(change: GridBagConstraints.() -> Unit): Row {
    constraints.change()
    (parent.layout as GridBagLayout).setConstraints(line, constraints)
    parent.revalidate()
    return this
  }
}

private class CellBuilder<T : JComponent>(
  private val line: JPanel,
  override val component: T,
  private val constraints: GridBagConstraints,
) : Cell<T> {
  var isResizable = false
    private set

  override fun resizableColumn(): Cell<T> {
    isResizable = true
    return update { weightx = 1.0 }
  }

  override fun align(align: AlignX): Cell<T> = update {
    when (align) {
      AlignX.FILL -> fill = GridBagConstraints.HORIZONTAL
    }
  }

  private fun update(change: GridBagConstraints.() -> Unit): Cell<T> {
    constraints.change()
    (line.layout as GridBagLayout).setConstraints(component, constraints)
    line.revalidate()
    return this
  }
}
