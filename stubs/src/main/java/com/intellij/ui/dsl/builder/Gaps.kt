// Stand-in for the host IDE's API: the gap above or below a DSL row (in pixels; a row
// without one has 2).
package com.intellij.ui.dsl.builder

enum class TopGap(internal val size: Int) { NONE(0), MEDIUM(12) }

enum class BottomGap(internal val size: Int) { NONE(0), SMALL(6) }
