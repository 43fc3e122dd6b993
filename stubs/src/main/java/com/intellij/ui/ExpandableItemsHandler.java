// Stand-in for the host IDE's API: shows the full content of cells that are cut off in a component.
package com.intellij.ui;

import java.util.Collection;

public interface ExpandableItemsHandler<T> {
  void setEnabled(boolean enabled);

  boolean isEnabled();

  /** The items currently shown expanded. */
  Collection<T> getExpandedItems();
}
