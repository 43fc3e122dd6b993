// Stand-in for the host IDE's API: creates editors for the files it accepts (registered in plugin.xml; the
// host hands registered providers to FileEditorProviderManager).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public interface FileEditorProvider {
  boolean accept(Project project, VirtualFile file);

  FileEditor createEditor(Project project, VirtualFile file);

  String getEditorTypeId();
}
