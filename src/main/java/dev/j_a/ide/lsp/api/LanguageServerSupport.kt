package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * A plug-in's support of one language server, registered in the support registry.
 */
interface LanguageServerSupport {
  /**
   * Prefix of every configuration id of its servers. The manager and the test waits match servers
   * by it.
   */
  val id: String

  /**
   * Called before each start of one of its servers.
   */
  suspend fun prepare(project: Project) {}

  /**
   * Called for each file opened in the IDE; [serverStarter] starts the servers it needs.
   */
  fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerStarter)

  /**
   * A fun interface, so callers can pass a lambda, as the file editor listener does.
   */
  fun interface LanguageServerStarter {
    fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>)
  }
}

abstract class BaseLanguageServerSupport(override val id: String, val displayName: String) : LanguageServerSupport
