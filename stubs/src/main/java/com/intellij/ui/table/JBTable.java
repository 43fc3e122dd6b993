// Stand-in for the host IDE's API: a plain Swing table with an optional expandable-items handler.
// Written in Java so that `isExpandableItemsEnabled` works both as a Kotlin property and as a setter call.
package com.intellij.ui.table;

import com.intellij.ui.ExpandableItemsHandler;
import com.intellij.ui.TableCell;
import com.intellij.ui.TableExpandableItemsHandler;
import java.awt.KeyboardFocusManager;
import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JBTable extends JTable {
  private boolean expandableItemsEnabled = true;
  private ExpandableItemsHandler<TableCell> expandableItemsHandler;

  public JBTable(TableModel model) {
    super(model);
  }

  /** Tab and Shift+Tab move focus out of the table instead of between its cells. */
  public void setupEasyFocusTraversing() {
    setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
    setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
  }

  public boolean isExpandableItemsEnabled() {
    return expandableItemsEnabled;
  }

  public void setExpandableItemsEnabled(boolean enabled) {
    expandableItemsEnabled = enabled;
    if (expandableItemsHandler != null) {
      expandableItemsHandler.setEnabled(enabled);
    }
  }

  /** Created on first use, never from the constructor (subclasses override the factory). */
  public ExpandableItemsHandler<TableCell> getExpandableItemsHandler() {
    if (expandableItemsHandler == null) {
      expandableItemsHandler = createExpandableItemsHandler();
      expandableItemsHandler.setEnabled(expandableItemsEnabled);
    }
    return expandableItemsHandler;
  }

  protected ExpandableItemsHandler<TableCell> createExpandableItemsHandler() {
    return new TableExpandableItemsHandler(this);
  }

  @Override
  public void addNotify() {
    super.addNotify();
    getExpandableItemsHandler();
  }
}
