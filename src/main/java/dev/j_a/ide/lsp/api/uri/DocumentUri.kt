package dev.j_a.ide.lsp.api.uri

/**
 * The URI by which a server names a document.
 */
data class DocumentUri(val uri: String)
