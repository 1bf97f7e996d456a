package dev.j_a.ide.lsp.testFramework.conditions

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/**
 * A wait that [proceed] ends with a value, which [await] returns; [await] throws a
 * [TimeoutException] when no value came within the timeout.
 */
class TestWaitForResult<T> private constructor(private val timeout: Duration) {
  /**
   * Completes once. Later proceed calls and the timeout cannot change the result.
   */
  private val result = CompletableFuture<T>()

  fun proceed(value: T) {
    result.complete(value)
  }

  @Throws(TimeoutException::class)
  fun await(): T =
    try {
      // Whole milliseconds: 1.5 seconds waits 1500 ms, and a sub-millisecond timeout waits 0.
      result.get(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
      // Completing here runs withOnComplete actions on timeout too, and makes a late proceed a
      // no-op.
      result.completeExceptionally(e)
      throw TimeoutException("Not fulfilled within $timeout")
    }

  /**
   * Runs [action] once the wait ends, whether proceeded or timed out.
   */
  fun withOnComplete(action: () -> Unit): TestWaitForResult<T> {
    // Runs at once when already complete. Otherwise it runs on the thread that completes the wait.
    result.whenComplete { _, _ -> action() }
    return this
  }

  companion object {
    fun <T> create(timeout: Duration): TestWaitForResult<T> = TestWaitForResult(timeout)
  }
}

/**
 * A [TestWaitForResult] without a value.
 */
class TestWaitFor private constructor(private val waitFor: TestWaitForResult<Unit>) {
  /**
   * Unit stands as the value, so the rules of TestWaitForResult apply unchanged.
   */
  fun proceed() = waitFor.proceed(Unit)

  @Throws(TimeoutException::class)
  fun await() = waitFor.await()

  companion object {
    fun create(timeout: Duration): TestWaitFor = TestWaitFor(TestWaitForResult.create(timeout))
  }
}
