// Stand-in for the IDE (IntelliJ Platform), which no registry serves: just what this project calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

/**
 * Besides the handlers subscribed on the bus, every implementation declared as a
 * java.util.ServiceLoader service of this interface hears the events, as the IDE's declared
 * project listeners do.
 */
interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

  companion object {
    @JvmField
    val FILE_EDITOR_MANAGER = Topic("file editor events", FileEditorManagerListener::class.java)
  }
}
