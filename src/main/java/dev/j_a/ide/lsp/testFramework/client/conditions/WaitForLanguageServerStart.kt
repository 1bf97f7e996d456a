/*
 * Test helpers that block until a language server for a descriptor starts, and then return its
 * configuration. The fixture overloads call get() to obtain the descriptor. The default block
 * calls ensureServerStarted. The main overload first returns an existing configuration. Otherwise
 * it subscribes to serverStarted on the project message bus, runs block, and waits for the
 * matching event.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.services.LanguageServer
import kotlin.time.Duration

/**
 * Same as waitForLanguageServerTypeStart, but the result type is widened to any LanguageServer.
 */
fun <T : LanguageServer> TestFixture<out LanguageServerDescriptor<out T>>.waitForLanguageServerStart(
  scope: CoroutineScope,
  timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<out LanguageServer> =
  waitForLanguageServerTypeStart(scope, timeout)

fun <T : LanguageServer> TestFixture<out LanguageServerDescriptor<out T>>.waitForLanguageServerTypeStart(
  scope: CoroutineScope,
  timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<out T> =
  get().waitForLanguageServerStart(scope, timeout)

fun <T : LanguageServer> LanguageServerDescriptor<out T>.waitForLanguageServerStart(
  scope: CoroutineScope,
  timeout: Duration = TestTimeouts.DEFAULT,
): LanguageServerConfiguration<T> =
  waitForLanguageServerStart(scope, timeout) {
    LanguageServerManager.getInstance(project)
      .ensureServerStarted(this)
  }

fun <T : LanguageServer> LanguageServerDescriptor<out T>.waitForLanguageServerStart(
  scope: CoroutineScope,
  timeout: Duration = TestTimeouts.DEFAULT,
  block: () -> Unit,
): LanguageServerConfiguration<T> {
  // With exactly one existing configuration it is returned at once. With none, or with several,
  // singleOrNull yields null and the code waits for a new start event.
  val id = serverSupport.id

  // Existing server
  @Suppress("UNCHECKED_CAST")
  LanguageServerManager.getInstance(project)
    .findServerConfigurations(id)
    .singleOrNull()
    ?.let { return it as LanguageServerConfiguration<T> }

  // New server
  val configuration = conditionWithResult<LanguageServerConfiguration<*>>(timeout) { onFinished ->
    project.messageBus.connect(scope).subscribe(
      LanguageServerManagerListener.TOPIC,
      object : LanguageServerManagerListener {
        // The connection is bound to scope rather than to await, so this listener stays subscribed
        // until scope ends.
        override fun serverStarted(descriptor: LanguageServerDescriptor<*>, configurationId: String) {
          // Any configuration of the same support completes the condition. Start events for other
          // supports are ignored.
          if (descriptor.serverSupport.id == id) {
            // The configuration this event tells of, among all of the support's.
            onFinished(LanguageServerManager.getInstance(project).findServerConfigurations(id).single { it.id == configurationId })
          }
        }
      },
    )
  }

  // Runs after subscribing, so the start event cannot be lost. If block starts nothing, await
  // throws TimeoutException.
  block()

  @Suppress("UNCHECKED_CAST")
  return configuration.await() as LanguageServerConfiguration<T>
}
