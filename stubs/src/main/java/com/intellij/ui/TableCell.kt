// Stand-in for the host IDE's API: a (row, column) position in a table, the item type of a table's
// ExpandableItemsHandler.
package com.intellij.ui

class TableCell
