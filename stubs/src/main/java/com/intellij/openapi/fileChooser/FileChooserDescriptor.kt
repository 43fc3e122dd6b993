// Stand-in for the host IDE's API: what a file chooser lets the user pick.
package com.intellij.openapi.fileChooser

class FileChooserDescriptor(val isChooseFiles: Boolean, val isChooseFolders: Boolean)
