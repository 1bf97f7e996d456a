package dev.j_a.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry

/**
 * Hands each file opened in a project to every registered support, with a starter that starts
 * servers in that project. Declared as a project listener in META-INF/services.
 */
class LanguageServerFileEditorListener : FileEditorManagerListener {
  override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
    val project = source.project
    // registered is a copy, so supports may register or leave during this loop.
    for (support in DefaultLanguageServerSupportRegistry.getInstance().registered) {
      // Every support sees every file and decides itself what to start. The manager is looked up
      // only when a support asks.
      support.fileOpened(project, file) { LanguageServerManager.getInstance(project).ensureServerStarted(it) }
    }
  }
}
