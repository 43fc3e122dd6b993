// Stand-in for the host IDE's API: shows the full content of cells that are cut off in a component.
package com.intellij.ui;

public interface ExpandableItemsHandler<T> {
  void setEnabled(boolean enabled);
}
