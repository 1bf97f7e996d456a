/*
 * Gives test mock servers the lifecycle part of a language server, so a subclass adds only the
 * features it tests. A test must call setServerCapabilities before the client's initialize reaches
 * the mock. The mock's launcher must call connect before client is used, or the lateinit read
 * throws.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageClientAware
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * The base of a mock server: it answers initialize with its capabilities, and shutdown and exit.
 * A mock talks to the client under test through [client].
 */
abstract class BaseMockLanguageServer : LanguageServer, LanguageClientAware {
  private lateinit var capabilities: ServerCapabilities

  lateinit var client: LanguageClient
    private set

  fun setServerCapabilities(capabilities: ServerCapabilities) {
    this.capabilities = capabilities
  }

  override fun connect(client: LanguageClient) {
    this.client = client
  }

  /**
   * Returns whatever capabilities were set; without setServerCapabilities the lateinit read
   * throws, and initialize fails.
   */
  override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> =
    CompletableFuture.completedFuture(InitializeResult(capabilities))

  override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)

  override fun exit() {}

  /**
   * Null services mean the mock has no document or workspace handlers unless a subclass overrides
   * these.
   */
  override fun getTextDocumentService(): TextDocumentService? = null

  override fun getWorkspaceService(): WorkspaceService? = null
}
