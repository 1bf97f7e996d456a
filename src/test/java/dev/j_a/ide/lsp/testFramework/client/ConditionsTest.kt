/*
 * Checks the test framework's condition helpers. Plain conditions and conditions with a result end
 * when their finish callback is called from another thread, and they time out otherwise.
 * Disposable conditions dispose the disposable they hand out, whether they finish or time out.
 */
package dev.j_a.ide.lsp.testFramework.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import dev.j_a.ide.lsp.testFramework.client.conditions.await
import dev.j_a.ide.lsp.testFramework.client.conditions.condition
import dev.j_a.ide.lsp.testFramework.client.conditions.conditionWithResult
import dev.j_a.ide.lsp.testFramework.client.conditions.disposableCondition
import dev.j_a.ide.lsp.testFramework.client.conditions.disposableConditionWithResult
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.milliseconds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConditionsTest {
  @Test
  fun `a condition ends when fulfilled and throws TimeoutException when never`() {
    var onFinished: () -> Unit = {}
    // The finish callback is stored in onFinished and called from a separate thread.
    condition { onFinished = it }.await { thread { onFinished() } }
    assertEquals(42, conditionWithResult<Int> { finish -> thread { finish(42) } }.await())
    // A condition that never finishes, with a 100 ms timeout, makes await throw TimeoutException.
    assertThrows<TimeoutException> { condition(100.milliseconds) {}.await() }
  }

  @Test
  fun `a disposable condition disposes its disposable either way`() {
    val parent = Disposable {}
    var disposed = 0
    disposableCondition(parent) { finish, disposable ->
      Disposer.register(disposable) { disposed++ }
      finish()
    }.await()
    assertThrows<TimeoutException> {
      disposableConditionWithResult<Int>(parent, 100.milliseconds) { _, disposable ->
        Disposer.register(disposable) { disposed++ }
      }.await()
    }
    // One disposal comes from the finished case and one from the timed-out case, which gives two.
    assertEquals(2, disposed)
  }
}
