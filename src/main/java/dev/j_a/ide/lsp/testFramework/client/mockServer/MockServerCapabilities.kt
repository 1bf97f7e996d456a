/*
 * Builds a fresh ServerCapabilities for mock servers with the providers switched on, so tests
 * reach the client's feature paths without setting each one up.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import org.eclipse.lsp4j.CodeLensOptions
import org.eclipse.lsp4j.CompletionOptions
import org.eclipse.lsp4j.DiagnosticRegistrationOptions
import org.eclipse.lsp4j.DocumentLinkOptions
import org.eclipse.lsp4j.DocumentOnTypeFormattingOptions
import org.eclipse.lsp4j.ExecuteCommandOptions
import org.eclipse.lsp4j.SemanticTokensLegend
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SignatureHelpOptions
import org.eclipse.lsp4j.TextDocumentSyncKind

/**
 * Capabilities with every feature of a server on.
 */
fun createDefaultMockServerCapabilities(): ServerCapabilities = ServerCapabilities().apply {
  // Incremental sync makes the client send range edits rather than the whole text in didChange.
  setTextDocumentSync(TextDocumentSyncKind.Incremental)
  // true is resolveProvider, and typing a dot triggers completion.
  completionProvider = CompletionOptions(true, listOf("."))
  // An opening parenthesis triggers signature help.
  signatureHelpProvider = SignatureHelpOptions(listOf("("))
  codeLensProvider = CodeLensOptions(true)
  documentLinkProvider = DocumentLinkOptions(true)
  // A closing brace is the first trigger character for on-type formatting.
  documentOnTypeFormattingProvider = DocumentOnTypeFormattingOptions("}")
  // Declares command execution but names no command.
  executeCommandProvider = ExecuteCommandOptions(listOf())
  // An empty legend of token types and modifiers, and true for full-document tokens.
  semanticTokensProvider = SemanticTokensWithRegistrationOptions(SemanticTokensLegend(listOf(), listOf()), true)
  // Both inter-file dependencies and workspace diagnostics are declared.
  diagnosticProvider = DiagnosticRegistrationOptions(true, true)
  // The remaining providers take a plain true, which declares the feature with its default
  // options.
  setHoverProvider(true)
  setDefinitionProvider(true)
  setTypeDefinitionProvider(true)
  setImplementationProvider(true)
  setReferencesProvider(true)
  setDocumentHighlightProvider(true)
  setDocumentSymbolProvider(true)
  setWorkspaceSymbolProvider(true)
  setCodeActionProvider(true)
  setDocumentFormattingProvider(true)
  setDocumentRangeFormattingProvider(true)
  setRenameProvider(true)
  setColorProvider(true)
  setFoldingRangeProvider(true)
  setDeclarationProvider(true)
  setSelectionRangeProvider(true)
  setCallHierarchyProvider(true)
  setLinkedEditingRangeProvider(true)
  setMonikerProvider(true)
  setTypeHierarchyProvider(true)
  setInlayHintProvider(true)
  setInlineValueProvider(true)
}
