// Stand-in for the host IDE's API: hears of changes to parsed files. The stand-in calls childAdded when a tag or
// attribute is added, childRemoved when one is deleted, childReplaced when an attribute value changes; always
// after the change is written to disk, on the thread that made it.
package com.intellij.psi;

import java.util.EventListener;

public interface PsiTreeChangeListener extends EventListener {
  default void childAdded(PsiTreeChangeEvent event) {}

  default void childRemoved(PsiTreeChangeEvent event) {}

  default void childReplaced(PsiTreeChangeEvent event) {}

  default void childrenChanged(PsiTreeChangeEvent event) {}
}
