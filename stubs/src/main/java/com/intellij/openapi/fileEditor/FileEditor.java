// Stand-in for the host IDE's API: an editor tab's content for one file. Disposed with the project.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;

public interface FileEditor extends Disposable {
  JComponent getComponent();

  JComponent getPreferredFocusedComponent();

  /** The editor's name (shown on its tab). */
  String getName();

  /** Called when the editor's tab becomes the selected one. */
  default void selectNotify() {}

  /** Called when the editor's tab stops being the selected one. */
  default void deselectNotify() {}

  default VirtualFile getFile() {
    return null;
  }
}
