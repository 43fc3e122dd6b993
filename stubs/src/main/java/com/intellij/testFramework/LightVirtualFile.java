// Stand-in for the host IDE's API: a file that lives only in memory (e.g. behind an editor tab).
package com.intellij.testFramework;

import com.intellij.openapi.vfs.VirtualFile;

public class LightVirtualFile extends VirtualFile {
  private final String name;

  public LightVirtualFile(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }
}
