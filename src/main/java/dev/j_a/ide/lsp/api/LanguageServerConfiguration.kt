package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One started server: its configuration id, its descriptor and the launcher that connects to it.
 */
class LanguageServerConfiguration<T : LanguageServer>(
  val id: String,
  val descriptor: LanguageServerDescriptor<T>,
  val serverLauncher: ShutdownAwareLauncher<T>,
) {
  /**
   * Prints only the id, which is unique per start, e.g. "LanguageServerConfiguration(x-2)".
   */
  override fun toString() = "LanguageServerConfiguration($id)"
}
