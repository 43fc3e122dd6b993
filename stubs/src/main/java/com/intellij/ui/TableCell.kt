// Stand-in for the host IDE's API: a (row, column) position in a table.
package com.intellij.ui

data class TableCell(@JvmField val row: Int, @JvmField val column: Int)
