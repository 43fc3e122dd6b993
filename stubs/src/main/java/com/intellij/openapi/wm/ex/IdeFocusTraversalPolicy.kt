// Stand-in for the host IDE's API: the focus order of the IDE's panels (plain Swing layout order).
package com.intellij.openapi.wm.ex

import javax.swing.LayoutFocusTraversalPolicy

open class IdeFocusTraversalPolicy : LayoutFocusTraversalPolicy()
