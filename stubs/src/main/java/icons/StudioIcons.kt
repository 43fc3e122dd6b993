// Stand-in for the host IDE's API: the Android IDE's icons, all blank placeholders.
package icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object StudioIcons {
  object StudioBot {
    @JvmField val LOGO_MONOCHROME: Icon = EmptyIcon(16, "StudioIcons.StudioBot.LOGO_MONOCHROME")
  }

  object Common {
    @JvmField val CONFIGURE_COLUMNS: Icon = EmptyIcon(16, "StudioIcons.Common.CONFIGURE_COLUMNS")
    @JvmField val ERROR: Icon = EmptyIcon(16, "StudioIcons.Common.ERROR")
  }
}
