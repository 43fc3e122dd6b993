// Stand-in for the host IDE's API: an empty component that takes up spare room in a layout.
package com.intellij.uiDesigner.core

import java.awt.Dimension
import javax.swing.JComponent

class Spacer : JComponent() {
  override fun getMinimumSize(): Dimension = Dimension(0, 0)

  override fun getPreferredSize(): Dimension = Dimension(0, 0)
}
