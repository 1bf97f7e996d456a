/*
 * Runs a caller block and waits until the manager reports that this descriptor's language server
 * terminated. The fixture overload forwards to the descriptor overload. That overload subscribes
 * an inline listener on a scope-bound message bus connection, runs block, then awaits the
 * condition within timeout.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerTermination(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    this.get().waitForLanguageServerTermination(scope, timeout, block)
}

fun LanguageServerDescriptor<*>.waitForLanguageServerTermination(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    block: () -> Unit
) {
    val id = serverSupport.id

    val condition = condition(timeout) { onFinished ->
        project.messageBus.connect(scope)
            .subscribe(
                LanguageServerManagerListener.TOPIC,
                object : LanguageServerManagerListener {
                    override fun serverTerminated(descriptor: LanguageServerDescriptor<*>, configurationId: String) {
                        // Only the server support id is compared and configurationId is ignored,
                        // so termination of any configuration of this support ends the wait.
                        if (descriptor.serverSupport.id == id) {
                            onFinished()
                        }
                    }
                }
            )
    }
    block()
    condition.await()
}
