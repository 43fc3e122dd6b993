// Stand-in for the host IDE's API: ready-made file chooser descriptors.
package com.intellij.openapi.fileChooser

object FileChooserDescriptorFactory {
  @JvmStatic
  fun createSingleFolderDescriptor(): FileChooserDescriptor = FileChooserDescriptor(false, true)
}
