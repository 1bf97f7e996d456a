/*
 * Test helpers that run an action and block until the project reports a crash of a language server
 * with the same support id. A listener on the project message bus, bound to scope, completes a
 * condition. Then await(block) runs the action and waits, throwing TimeoutException if no crash
 * arrives in time.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerCrash(
  scope: CoroutineScope,
  timeout: Duration = TestTimeouts.DEFAULT,
  block: () -> Unit,
) {
  get().waitForLanguageServerCrash(scope, timeout, block)
}

fun LanguageServerDescriptor<*>.waitForLanguageServerCrash(
  scope: CoroutineScope,
  timeout: Duration = TestTimeouts.DEFAULT,
  block: () -> Unit,
) {
  val id = serverSupport.id

  condition(timeout) { onFinished ->
    project.messageBus.connect(scope).subscribe(
      LanguageServerManagerListener.TOPIC,
      object : LanguageServerManagerListener {
        override fun serverCrashed(descriptor: LanguageServerDescriptor<*>, configurationId: String) {
          // Crashes of other supports are ignored. A crash of any configuration of this support
          // ends the wait.
          if (descriptor.serverSupport.id == id) onFinished()
        }
      },
    )
  }.await(block)
}
