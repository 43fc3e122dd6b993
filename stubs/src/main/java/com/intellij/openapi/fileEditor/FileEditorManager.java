// Stand-in for the host IDE's API: the editor tabs of a project. Opening a file creates one editor per
// accepting provider (FileEditorProviderManager) and selects it; opening an open file selects its tab again.
// Each change is published on FileEditorManagerListener.FILE_EDITOR_MANAGER, which is how a host window (the
// launcher) shows the editors' components. Editors are disposed with the project. Use it on the UI thread.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.swing.JComponent;

public class FileEditorManager {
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
      editors = FileEditorProviderManager.getInstance().getProviderList(project, file).stream()
          .map(provider -> provider.createEditor(project, file)).toArray(FileEditor[]::new);
      if (editors.length == 0) {
        return editors;
      }
      for (FileEditor editor : editors) {
        Disposer.register(project, editor);
      }
      openEditors.put(file, editors);
      publisher().fileOpened(this, file);
    }
    if (!file.equals(selectedFile)) {
      if (selectedFile != null) {
        for (FileEditor editor : openEditors.get(selectedFile)) {
          editor.deselectNotify();
        }
      }
      selectedFile = file;
      for (FileEditor editor : editors) {
        editor.selectNotify();
      }
      publisher().selectionChanged(new FileEditorManagerEvent(file));
    }
    JComponent focus = editors[0].getPreferredFocusedComponent();
    if (focusEditor && focus != null) {
      focus.requestFocusInWindow();
    }
    return editors;
  }

  public VirtualFile[] getOpenFiles() {
    return openEditors.keySet().toArray(VirtualFile.EMPTY_ARRAY);
  }

  /** The editors of an open file (empty if it is not open). */
  public FileEditor[] getEditors(VirtualFile file) {
    return openEditors.getOrDefault(file, new FileEditor[0]).clone();
  }

  private FileEditorManagerListener publisher() {
    return project.getMessageBus().syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER);
  }
}
