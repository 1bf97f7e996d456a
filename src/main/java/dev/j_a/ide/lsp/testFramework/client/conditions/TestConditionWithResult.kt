package dev.j_a.ide.lsp.testFramework.client.conditions

import java.util.concurrent.TimeoutException

/**
 * Same as TestCondition, but the value passed to onFinished is what await returns.
 */
interface TestConditionWithResult<T> {
  /**
   * Blocks until the condition is fulfilled or the timeout elapses and returns the result it was fulfilled with.
   */
  @Throws(TimeoutException::class)
  fun await(): T
}
