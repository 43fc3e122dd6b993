// Stand-in for the host IDE's API: the platform's icons, all blank placeholders.
package com.intellij.icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object AllIcons {
  object Actions {
    @JvmField val Back: Icon = EmptyIcon(16, "AllIcons.Actions.Back")
    @JvmField val Refresh: Icon = EmptyIcon(16, "AllIcons.Actions.Refresh")
    @JvmField val Diff: Icon = EmptyIcon(16, "AllIcons.Actions.Diff")
    @JvmField val Download: Icon = EmptyIcon(16, "AllIcons.Actions.Download")
  }

  object General {
    @JvmField val ArrowRight: Icon = EmptyIcon(16, "AllIcons.General.ArrowRight")
    @JvmField val BalloonInformation: Icon = EmptyIcon(16, "AllIcons.General.BalloonInformation")
    @JvmField val Close: Icon = EmptyIcon(16, "AllIcons.General.Close")
    @JvmField val Error: Icon = EmptyIcon(16, "AllIcons.General.Error")
    @JvmField val ChevronDown: Icon = EmptyIcon(16, "AllIcons.General.ChevronDown")
    @JvmField val ChevronRight: Icon = EmptyIcon(16, "AllIcons.General.ChevronRight")
  }

  object RunConfigurations {
    @JvmField val TestPassed: Icon = EmptyIcon(16, "AllIcons.RunConfigurations.TestPassed")
  }
}
