package dev.j_a.ide.lsp.api.serverCapabilities

/**
 * An LSP request or notification by its method name; [T] is the type of its parameters.
 */
class ServerRequest<T>(val method: String)
