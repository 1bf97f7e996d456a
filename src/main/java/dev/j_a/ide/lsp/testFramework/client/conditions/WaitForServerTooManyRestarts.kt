/*
 * Runs a caller block and waits until the manager signals that this descriptor's language server
 * hit its restart limit. Event matching lives in WaitForServerTooManyRestartsListener, which
 * receives the server support id and onFinished. The fixture overload only unwraps the descriptor.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTooManyRestarts(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    this.get().waitForLanguageServerTooManyRestarts(scope, timeout, block)
}

fun LanguageServerDescriptor<*>.waitForLanguageServerTooManyRestarts(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    val id = serverSupport.id

    val condition = condition(timeout) { onFinished ->
        project.messageBus.connect(scope)
            .subscribe(
                LanguageServerManagerListener.TOPIC,
                WaitForServerTooManyRestartsListener(id, onFinished)
            )
    }
    // The block runs after the condition is built and before await, the same order used by the
    // restart and termination helpers.
    block()
    condition.await()
}
