// Stand-in for the IDE (IntelliJ Platform), which no registry serves: just what this project calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Opening a file publishes [FileEditorManagerListener.fileOpened] on the project's bus.
 */
class FileEditorManager(val project: Project) {
  fun openFile(file: VirtualFile) {
    project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
