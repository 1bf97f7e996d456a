/*
 * Answers a server's callbacks for one connection. Each refresh request and each diagnostics
 * publication becomes a synchronous afterRefreshRequested event on the project's bus, and the
 * server gets its answer at once. The manager creates the client before the launcher and sets
 * configuration before the connection starts listening, so events can name the configuration. Log
 * messages, shown messages, message requests and telemetry are dropped.
 */
package dev.j_a.ide.lsp.impl.client

import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.uri.DocumentUri
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities
import org.eclipse.lsp4j.InlineValueWorkspaceCapabilities
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.SemanticTokensWorkspaceCapabilities
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.services.LanguageClient

/**
 * The client side of one server's connection: it publishes the refreshes that the server asks
 * for, and its published diagnostics, to [LanguageServerRefreshListener.TOPIC].
 */
class DefaultLanguageClient(private val project: Project) : LanguageClient {
  /**
   * Set by the manager once the configuration exists; a callback that comes before that throws
   * UninitializedPropertyAccessException.
   */
  lateinit var configuration: LanguageServerConfiguration<*>

  /**
   * The publisher is synchronous, so every subscriber has run before the completed future answers
   * the server; uri stays null for workspace-wide refreshes.
   */
  private fun refresh(reason: EditorRefreshReason, uri: DocumentUri? = null): CompletableFuture<Void> {
    project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC).afterRefreshRequested(configuration, reason, uri)
    return CompletableFuture.completedFuture(null)
  }

  override fun refreshSemanticTokens() = refresh(EditorRefreshReason.SEMANTIC_TOKENS)

  override fun refreshInlayHints() = refresh(EditorRefreshReason.INLAY_HINTS)

  override fun refreshCodeLenses() = refresh(EditorRefreshReason.CODE_LENSES)

  override fun refreshInlineValues() = refresh(EditorRefreshReason.INLINE_VALUES)

  override fun refreshDiagnostics() = refresh(EditorRefreshReason.DIAGNOSTICS)

  /**
   * Only the document's URI goes to listeners; the diagnostics list itself is not passed on.
   */
  override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {
    refresh(EditorRefreshReason.DIAGNOSTICS, DocumentUri(diagnostics.uri))
  }

  override fun telemetryEvent(`object`: Any?) {}

  override fun showMessage(messageParams: MessageParams) {}

  /**
   * Answers with no chosen action.
   */
  override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
    CompletableFuture.completedFuture(null)

  override fun logMessage(message: MessageParams) {}

  companion object {
    /**
     * What the client tells a server in initialize: it takes every refresh it publishes.
     */
    fun capabilities() = ClientCapabilities().apply {
      // Each true flag is refreshSupport, which allows the server to send the matching workspace
      // refresh request handled above.
      workspace = WorkspaceClientCapabilities().apply {
        semanticTokens = SemanticTokensWorkspaceCapabilities(true)
        inlayHint = InlayHintWorkspaceCapabilities(true)
        codeLens = CodeLensWorkspaceCapabilities(true)
        inlineValue = InlineValueWorkspaceCapabilities(true)
        diagnostics = DiagnosticWorkspaceCapabilities(true)
      }
      // Declares publishDiagnostics with no optional features set.
      textDocument = TextDocumentClientCapabilities().apply { publishDiagnostics = PublishDiagnosticsCapabilities() }
    }
  }
}
