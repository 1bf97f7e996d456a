package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher

/**
 * A launcher whose connection and threads can be shut down.
 */
interface ShutdownAwareLauncher<T> : Launcher<T> {
  fun shutdown()
}
