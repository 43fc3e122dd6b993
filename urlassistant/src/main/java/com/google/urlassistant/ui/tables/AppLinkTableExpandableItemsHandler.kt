package com.google.urlassistant.ui.tables

import com.intellij.ui.TableExpandableItemsHandler
import javax.swing.JTable

/** Shows the full text of a truncated cell of the link tables when the pointer is over it. */
class AppLinkTableExpandableItemsHandler(table: JTable) : TableExpandableItemsHandler(table)
