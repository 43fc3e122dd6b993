// Stand-in for the host IDE's API: horizontal placement of a cell in its column.
package com.intellij.ui.dsl.builder

enum class AlignX { FILL }
