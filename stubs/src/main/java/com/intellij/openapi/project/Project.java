// Stand-in for the host IDE's API: an open project (in this stand-in: a folder on disk, see ProjectManager).
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager, Disposable {
  String getName();

  /** The project folder's absolute path. */
  String getBasePath();
}
