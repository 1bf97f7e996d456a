package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport

/**
 * A file handed to [MockLanguageServerSupport.fileOpened], with the starter that came with it.
 */
class FileOpenedEvent(val file: VirtualFile, val serverStarter: LanguageServerSupport.LanguageServerStarter)
