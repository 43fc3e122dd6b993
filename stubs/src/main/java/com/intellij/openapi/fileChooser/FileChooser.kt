// Stand-in for the host IDE's API: asks the user for a file or folder. The setting `stubs.fileChooser.path`
// answers without asking (empty: cancelled); otherwise a plain Swing file chooser asks, unless no window may
// be shown (see StandInUi), which counts as cancelled.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.StandInUi
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.KeyboardFocusManager
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JFileChooser

object FileChooser {
  /** The chosen file, or null when cancelled. */
  @JvmStatic
  fun chooseFile(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): VirtualFile? {
    val answer = StandInUi.setting("fileChooser.path")
    val path: Path = when {
      answer != null -> if (answer.isEmpty()) return null else Path.of(answer)
      StandInUi.isSilent -> return null
      else -> ask(descriptor, project, toSelect) ?: return null
    }
    val absolute = path.toAbsolutePath().normalize()
    if (!Files.exists(absolute)) return null
    if (Files.isDirectory(absolute) && !descriptor.isChooseFolders) return null
    if (!Files.isDirectory(absolute) && !descriptor.isChooseFiles) return null
    return LocalFileSystem.getInstance().findFileByNioFile(absolute)
  }

  private fun ask(descriptor: FileChooserDescriptor, project: Project?, toSelect: VirtualFile?): Path? {
    val start = toSelect?.path ?: project?.basePath
    val chooser = JFileChooser(start)
    chooser.fileSelectionMode = when {
      descriptor.isChooseFiles && descriptor.isChooseFolders -> JFileChooser.FILES_AND_DIRECTORIES
      descriptor.isChooseFolders -> JFileChooser.DIRECTORIES_ONLY
      else -> JFileChooser.FILES_ONLY
    }
    val result = chooser.showOpenDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow)
    return if (result == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
  }
}
