/*
 * Waits until the project's message bus reports an editor refresh requested for this descriptor's
 * server support, optionally limited to one refresh reason. A listener is subscribed inside the
 * setup lambda given to condition, on a connection bound to the caller's scope, and calls
 * onFinished on the first matching event. The triggering block is handed to await instead of being
 * run here, unlike the sibling wait helpers.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun LanguageServerDescriptor<*>.waitForServerRefreshEvent(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT,
    filterReason: LanguageServerRefreshListener.EditorRefreshReason? = null,
    block: () -> Unit
) {
    // The id is read once so the listener compares server support ids; a refresh for any
    // configuration of the same support matches.
    val id = serverSupport.id

    val condition = condition(timeout) { onFinished ->
        project.messageBus.connect(scope)
            .subscribe(
                LanguageServerRefreshListener.TOPIC,
                object : LanguageServerRefreshListener {
                    override fun afterRefreshRequested(
                        configuration: LanguageServerConfiguration<*>,
                        reason: LanguageServerRefreshListener.EditorRefreshReason?,
                        uri: DocumentUri?
                    ) {
                        // Events that arrive after the project is disposed are ignored and never
                        // finish the wait.
                        if (project.isDisposed) {
                            return
                        }
                        if (configuration.descriptor.serverSupport.id == id) {
                            // A null filter accepts every reason, including a null one; a non-null
                            // filter also rejects events whose reason is null.
                            if (filterReason == null || filterReason == reason) {
                                onFinished()
                            }
                        }
                    }
                }
            )
    }
    condition.await(block)
}
