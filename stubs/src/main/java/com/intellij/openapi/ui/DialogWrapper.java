// Stand-in for the host IDE's API: a modal OK/Cancel dialog around a center panel. Its subclasses set the title
// and whether OK is enabled and build the center panel in init(); nothing shows the dialog.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import javax.swing.JComponent;

public abstract class DialogWrapper {
  private String title = "";
  private boolean okActionEnabled = true;

  protected DialogWrapper(Project project) {}

  /** Builds the center panel; subclasses call it at the end of their constructor. */
  protected void init() {
    createCenterPanel();
  }

  protected abstract JComponent createCenterPanel();

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isOKActionEnabled() {
    return okActionEnabled;
  }

  public void setOKActionEnabled(boolean enabled) {
    okActionEnabled = enabled;
  }
}
