// Stand-in for the host IDE's API: told (on the project's message bus) when editor tabs open or get selected.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

public interface FileEditorManagerListener {
  Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>(FileEditorManagerListener.class);

  default void fileOpened(FileEditorManager source, VirtualFile file) {}

  default void selectionChanged(FileEditorManagerEvent event) {}
}
