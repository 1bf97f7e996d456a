/*
 * Carries the lifecycle events of managed servers, and every method has an empty default, so a
 * listener overrides only the events it needs. On a crash the manager publishes serverCrashed
 * first, then either tooManyRestarts or a new start, whose serverStarted comes before
 * serverRestarted.
 */
package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * The lifecycle events of the servers that [LanguageServerManager] runs, published on the
 * project's bus.
 */
interface LanguageServerManagerListener {
  fun serverStarted(descriptor: LanguageServerDescriptor<*>, configurationId: String) {}

  fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, error: Throwable?) {}

  fun serverCrashed(descriptor: LanguageServerDescriptor<*>, configurationId: String) {}

  fun serverRestarted(descriptor: LanguageServerDescriptor<*>, newConfiguration: LanguageServerConfiguration<*>) {}

  fun tooManyRestarts(descriptor: LanguageServerDescriptor<*>) {}

  fun serverTerminated(descriptor: LanguageServerDescriptor<*>, configurationId: String) {}

  companion object {
    @JvmField
    val TOPIC = Topic("language server lifecycle", LanguageServerManagerListener::class.java)
  }
}
