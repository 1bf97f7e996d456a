/*
 * Starts this descriptor's language server and waits for the manager to report that the start
 * failed, returning the reported throwable, which may be null. There is no caller block: the start
 * request itself is the trigger. WaitForServerStartFailureListener filters events by server
 * support id.
 */
package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration

fun TestFixture<out LanguageServerDescriptor<*>>.waitForLanguageServerStartFailure(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): Throwable? {
    return get().waitForLanguageServerStartFailure(scope, timeout)
}

fun LanguageServerDescriptor<*>.waitForLanguageServerStartFailure(
    scope: CoroutineScope,
    timeout: Duration = TestTimeouts.DEFAULT
): Throwable? {

    val id = serverSupport.id

    val condition = conditionWithResult<Throwable?>(timeout) { onFinished ->
        project.messageBus.connect(scope)
            .subscribe(
                LanguageServerManagerListener.TOPIC,
                WaitForServerStartFailureListener(id, onFinished)
            )
    }
    // The start is requested only after the condition is built, so the listener can observe a
    // failure that this request causes.
    LanguageServerManager.getInstance(project).ensureServerStarted(this)
    return condition.await()
}
