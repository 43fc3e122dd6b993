// Stand-in for the host IDE's API: walks a Swing component tree.
package com.android.tools.adtui

import java.awt.Component
import java.awt.Container

class TreeWalker(private val root: Component) {
  /** The root and every component below it, parents before children. */
  fun descendants(): Sequence<Component> = sequence {
    val pending = ArrayDeque<Component>()
    pending.add(root)
    while (pending.isNotEmpty()) {
      val component = pending.removeFirst()
      yield(component)
      if (component is Container) pending.addAll(0, component.components.toList())
    }
  }
}
