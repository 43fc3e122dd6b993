// Stand-in for the host IDE's API: the Android IDE's icons, all blank placeholders.
package icons

import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon

object StudioIcons {
  object StudioBot {
    @JvmField val LOGO_MONOCHROME: Icon = EmptyIcon()
  }

  object Common {
    @JvmField val CONFIGURE_COLUMNS: Icon = EmptyIcon()
    @JvmField val ERROR: Icon = EmptyIcon()
  }
}
