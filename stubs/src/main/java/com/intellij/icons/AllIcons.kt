// Stand-in for the host IDE's API: the platform's icons, all blank placeholders.
package com.intellij.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val Back: Icon = EmptyIcon()
    @JvmField val Refresh: Icon = EmptyIcon()
    @JvmField val Diff: Icon = EmptyIcon()
    @JvmField val Download: Icon = EmptyIcon()
  }

  object General {
    @JvmField val ArrowRight: Icon = EmptyIcon()
    @JvmField val BalloonInformation: Icon = EmptyIcon()
    @JvmField val Close: Icon = EmptyIcon()
    @JvmField val Error: Icon = EmptyIcon()
    @JvmField val ChevronDown: Icon = EmptyIcon()
    @JvmField val ChevronRight: Icon = EmptyIcon()
  }

  object RunConfigurations {
    @JvmField val TestPassed: Icon = EmptyIcon()
  }
}
