package dev.j_a.ide.lsp.api.descriptor

import com.google.gson.GsonBuilder
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.nio.file.Path
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Describes how one server of a support is started and spoken to in a project.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(
  val project: Project,
  val serverSupport: LanguageServerSupport,
) {
  /**
   * The manager keys its start and restart bookkeeping by descriptor, so servers are tracked per
   * descriptor instance unless a subclass defines equals.
   */
  abstract fun isSupported(file: VirtualFile): Boolean

  /**
   * Adds the server's own type adapters to the JSON handling of its messages.
   */
  open fun configureGson(builder: GsonBuilder) {}

  /**
   * Changes the capabilities of the server.
   */
  open fun customize(capabilities: ServerCapabilities) {}

  /**
   * Connects [client] to a new server. [clientShutdown] is run when the launcher is shut down,
   * [onServerProcessTermination] when a server process ends with its exit code and output.
   */
  abstract fun createServerLauncher(
    configurationId: String,
    client: LanguageClient,
    workspaceFolders: Collection<Path>,
    clientShutdown: Runnable,
    onServerProcessTermination: (Int, String) -> Unit,
  ): ShutdownAwareLauncher<T>
}

/**
 * A descriptor whose server implements the interface [serverType].
 */
abstract class CustomLanguageServerDescriptor<R : LanguageServer>(
  project: Project,
  serverSupport: LanguageServerSupport,
  val serverType: Class<out R>,
) : LanguageServerDescriptor<R>(project, serverSupport)
