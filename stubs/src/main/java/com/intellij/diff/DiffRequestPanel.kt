// Stand-in for the host IDE's API: an embeddable diff view.
package com.intellij.diff

import com.intellij.diff.requests.DiffRequest
import javax.swing.JComponent

interface DiffRequestPanel {
  fun setRequest(request: DiffRequest?)

  val component: JComponent
}
