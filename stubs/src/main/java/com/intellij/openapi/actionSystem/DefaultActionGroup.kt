// Stand-in for the host IDE's API: a group of actions (shown as a popup menu).
package com.intellij.openapi.actionSystem

open class DefaultActionGroup(val actions: List<AnAction>)
