// Stand-in for the host IDE's API: the registered file editor providers. The host (launcher, tests) registers
// the providers that plugin.xml names.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class FileEditorProviderManager private constructor() {
  private val providers = CopyOnWriteArrayList<FileEditorProvider>()

  fun registerProvider(provider: FileEditorProvider) {
    providers.addIfAbsent(provider)
  }

  /** The providers that accept [file], in registration order. */
  fun getProviderList(project: Project, file: VirtualFile): List<FileEditorProvider> =
    providers.filter { it.accept(project, file) }

  companion object {
    private val instance = FileEditorProviderManager()

    @JvmStatic
    fun getInstance(): FileEditorProviderManager = instance
  }
}
