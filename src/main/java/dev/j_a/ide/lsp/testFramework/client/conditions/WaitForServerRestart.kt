/*
 * Waits for a restart of this descriptor's language server and returns the configuration reported
 * for it. The fixture overload only unwraps the descriptor. The descriptor overload subscribes a
 * WaitForServerRestartListener, keyed by server support id, to the manager topic, and that
 * listener delivers the result through onFinished.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerRestart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
): LanguageServerConfiguration<*> {
    return get().waitForLanguageServerRestart(scope, timeout, block)
}

fun LanguageServerDescriptor<*>.waitForLanguageServerRestart(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
): LanguageServerConfiguration<*> {
    val id = serverSupport.id

    val condition = conditionWithResult<LanguageServerConfiguration<*>>(timeout) { onFinished ->
        project.messageBus.connect(scope)
            .subscribe(
                LanguageServerManagerListener.TOPIC,
                WaitForServerRestartListener(id, onFinished)
            )
    }
    // The block runs only after the condition and its subscription setup exist, so the restart it
    // causes is the event being waited for.
    block()
    // Returns the configuration that the listener passed to onFinished, bounded by timeout.
    return condition.await()
}
