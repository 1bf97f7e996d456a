package dev.j_a.ide.lsp.testFramework.client.conditions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * Finishes with the new configuration of a restart of the server with support [id].
 */
class WaitForServerRestartListener(
  private val id: String,
  private val onFinished: (LanguageServerConfiguration<*>) -> Unit,
) : LanguageServerManagerListener {
  /**
   * Ends with the new configuration, not the one that crashed.
   */
  override fun serverRestarted(descriptor: LanguageServerDescriptor<*>, newConfiguration: LanguageServerConfiguration<*>) {
    if (descriptor.serverSupport.id == id) onFinished(newConfiguration)
  }
}

/**
 * Finishes with the error of a failed start of the server with support [id].
 */
class WaitForServerStartFailureListener(
  private val id: String,
  private val onFinished: (Throwable?) -> Unit,
) : LanguageServerManagerListener {
  /**
   * The error is passed on as published, null included.
   */
  override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, error: Throwable?) {
    if (descriptor.serverSupport.id == id) onFinished(error)
  }
}

/**
 * Finishes when the server with support [id] crashed once too often to be restarted.
 */
class WaitForServerTooManyRestartsListener(
  private val id: String,
  private val onFinished: () -> Unit,
) : LanguageServerManagerListener {
  /**
   * Published on the crash after MAX_RESTARTS restarts, the fourth with MAX_RESTARTS at 3.
   */
  override fun tooManyRestarts(descriptor: LanguageServerDescriptor<*>) {
    if (descriptor.serverSupport.id == id) onFinished()
  }
}
