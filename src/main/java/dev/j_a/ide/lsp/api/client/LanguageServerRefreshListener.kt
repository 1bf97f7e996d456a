package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * Hears the refreshes that a server asks of the client, published on the project's bus.
 */
interface LanguageServerRefreshListener {
  /**
   * uri is set only for published diagnostics. It is null for the workspace-wide refreshes.
   */
  fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason?, uri: DocumentUri?)

  enum class EditorRefreshReason { SEMANTIC_TOKENS, INLAY_HINTS, CODE_LENSES, INLINE_VALUES, DIAGNOSTICS }

  companion object {
    @JvmField
    val TOPIC = Topic("language server refresh requests", LanguageServerRefreshListener::class.java)
  }
}
