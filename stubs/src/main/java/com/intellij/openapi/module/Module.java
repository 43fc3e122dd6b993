// Stand-in for the host IDE's API: a module of a project (in this stand-in: one Android module folder).
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;

public interface Module {
  String getName();

  Project getProject();
}
