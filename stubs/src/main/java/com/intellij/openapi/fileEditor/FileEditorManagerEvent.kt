// Stand-in for the host IDE's API: a change of the selected editor tab.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile

class FileEditorManagerEvent(val newFile: VirtualFile?)
