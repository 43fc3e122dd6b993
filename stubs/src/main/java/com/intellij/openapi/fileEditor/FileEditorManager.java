// Stand-in for the host IDE's API: the editor tabs of a project. Opening a file creates one editor per
// accepting provider (FileEditorProviderManager) and selects it; opening an open file selects its tab again;
// closing disposes its editors. Every change is published on FileEditorManagerListener.FILE_EDITOR_MANAGER,
// which is how a host window (the launcher) shows the editors' components. Use it on the UI thread.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FileEditorManager implements Disposable {
  private static final FileEditor[] NO_EDITORS = new FileEditor[0];

  private final Project project;
  private final Map<VirtualFile, FileEditor[]> openEditors = new LinkedHashMap<>();
  private VirtualFile selectedFile;

  public FileEditorManager(Project project) {
    this.project = project;
  }

  public static FileEditorManager getInstance(Project project) {
    return project.getService(FileEditorManager.class);
  }

  /** Opens {@code file} (or selects its tab if it is open) and returns its editors. */
  public FileEditor[] openFile(VirtualFile file, boolean focusEditor) {
    FileEditor[] editors = openEditors.get(file);
    if (editors == null) {
      List<FileEditor> created = new ArrayList<>();
      for (FileEditorProvider provider : FileEditorProviderManager.getInstance().getProviderList(project, file)) {
        FileEditor editor = provider.createEditor(project, file);
        Disposer.register(this, editor);
        created.add(editor);
      }
      if (created.isEmpty()) {
        return NO_EDITORS;
      }
      editors = created.toArray(NO_EDITORS);
      openEditors.put(file, editors);
      publisher().fileOpened(this, file);
    }
    select(file);
    if (focusEditor) {
      javax.swing.JComponent focus = editors[0].getPreferredFocusedComponent();
      if (focus != null) {
        focus.requestFocusInWindow();
      }
    }
    return editors;
  }

  /** Closes the tab of {@code file} and disposes its editors; another open file becomes selected. */
  public void closeFile(VirtualFile file) {
    FileEditor[] editors = openEditors.remove(file);
    if (editors == null) {
      return;
    }
    if (file.equals(selectedFile)) {
      for (FileEditor editor : editors) {
        editor.deselectNotify();
      }
      selectedFile = null;
    }
    publisher().fileClosed(this, file);
    for (FileEditor editor : editors) {
      Disposer.dispose(editor);
    }
    if (selectedFile == null) {
      VirtualFile last = null;
      for (VirtualFile open : openEditors.keySet()) {
        last = open;
      }
      select(last);
    }
  }

  public VirtualFile[] getOpenFiles() {
    return openEditors.keySet().toArray(VirtualFile.EMPTY_ARRAY);
  }

  public boolean isFileOpen(VirtualFile file) {
    return openEditors.containsKey(file);
  }

  /** The editors of an open file (empty if it is not open). */
  public FileEditor[] getEditors(VirtualFile file) {
    FileEditor[] editors = openEditors.get(file);
    return editors == null ? NO_EDITORS : editors.clone();
  }

  public FileEditor[] getAllEditors() {
    List<FileEditor> all = new ArrayList<>();
    for (FileEditor[] editors : openEditors.values()) {
      all.addAll(List.of(editors));
    }
    return all.toArray(NO_EDITORS);
  }

  public FileEditor getSelectedEditor() {
    return selectedFile == null ? null : openEditors.get(selectedFile)[0];
  }

  private void select(VirtualFile file) {
    if (file == null ? selectedFile == null : file.equals(selectedFile)) {
      return;
    }
    if (selectedFile != null) {
      for (FileEditor editor : openEditors.get(selectedFile)) {
        editor.deselectNotify();
      }
    }
    selectedFile = file;
    FileEditor[] editors = file == null ? NO_EDITORS : openEditors.get(file);
    for (FileEditor editor : editors) {
      editor.selectNotify();
    }
    publisher().selectionChanged(
        new FileEditorManagerEvent(this, file, editors.length == 0 ? null : editors[0]));
  }

  private FileEditorManagerListener publisher() {
    return project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
  }

  /** The project closes: its editors are disposed with it (they are registered under this manager). */
  @Override
  public void dispose() {
    openEditors.clear();
    selectedFile = null;
  }
}
