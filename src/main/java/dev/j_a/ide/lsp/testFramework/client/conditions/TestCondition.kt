package dev.j_a.ide.lsp.testFramework.client.conditions

import java.util.concurrent.TimeoutException

/**
 * The factories run their setup on creation, before await is ever called.
 */
interface TestCondition {
  /**
   * Blocks until the condition is fulfilled or the timeout elapses.
   */
  @Throws(TimeoutException::class)
  fun await()
}
