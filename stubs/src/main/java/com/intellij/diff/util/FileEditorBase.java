// Stand-in for the host IDE's API: a base for simple file editors (nothing to save, nothing to undo).
package com.intellij.diff.util;

import com.intellij.openapi.fileEditor.FileEditor;

public abstract class FileEditorBase implements FileEditor {
  @Override
  public void dispose() {}
}
