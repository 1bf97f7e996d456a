/*
 * Builds TestCondition and TestConditionWithResult objects on top of TestWaitFor and
 * TestWaitForResult. Each factory runs prepare in the object's initializer and passes it
 * waitFor::proceed as the completion callback, which the caller wires to some event. await then
 * blocks until that callback fires or the timeout elapses. The disposable variants also create a
 * child of parentDisposable for prepare's listeners and dispose it once await returns or throws.
 */
@file:JvmName("TestConditionKt")

package dev.j_a.ide.lsp.testFramework.client.conditions

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitFor
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

/**
 * The condition, and so its listener, already exists when block runs, so an event that block
 * triggers is not missed between subscribing and waiting.
 */
@Throws(TimeoutException::class)
inline fun TestCondition.await(block: () -> Unit) {
  block()
  await()
}

@Throws(TimeoutException::class)
inline fun <T : Any?> TestConditionWithResult<T>.await(block: () -> Unit): T {
  block()
  return await()
}

fun condition(
  timeout: Duration = TestTimeouts.DEFAULT,
  prepare: (onFinished: () -> Unit) -> Unit,
): TestCondition = object : TestCondition {
  private val waitFor = TestWaitFor.create(timeout)

  init {
    // prepare runs during construction, so the subscription is in place before the factory
    // returns.
    prepare(waitFor::proceed)
  }

  override fun await() {
    waitFor.await()
  }
}

fun disposableCondition(
  parentDisposable: Disposable,
  timeout: Duration = TestTimeouts.DEFAULT,
  prepare: (onFinished: () -> Unit, disposable: Disposable) -> Unit,
): TestCondition = object : TestCondition {
  // Created as a child of parentDisposable, so it is also disposed when the parent is.
  private val disposable = Disposer.newCheckedDisposable(parentDisposable, "TestCondition")
  private val waitFor = TestWaitFor.create(timeout)

  init {
    prepare(waitFor::proceed, disposable)
  }

  override fun await() {
    try {
      waitFor.await()
    } finally {
      // Disposal is in finally, so prepare's listeners are removed on a timeout too.
      Disposer.dispose(disposable)
    }
  }
}

fun <T : Any?> conditionWithResult(
  timeout: Duration = TestTimeouts.DEFAULT,
  prepare: (onFinished: (T) -> Unit) -> Unit,
): TestConditionWithResult<T> = object : TestConditionWithResult<T> {
  private val waitFor = TestWaitForResult.create<T>(timeout)

  init {
    prepare(waitFor::proceed)
  }

  override fun await(): T =
    waitFor.await()
}

fun <T : Any?> disposableConditionWithResult(
  parentDisposable: Disposable,
  timeout: Duration = TestTimeouts.DEFAULT,
  prepare: (onFinished: (T) -> Unit, disposable: Disposable) -> Unit,
): TestConditionWithResult<T> = object : TestConditionWithResult<T> {
  private val disposable = Disposer.newCheckedDisposable(parentDisposable, "TestConditionWithResult")
  private val waitFor = TestWaitForResult.create<T>(timeout)

  init {
    prepare(waitFor::proceed, disposable)
  }

  override fun await(): T =
    try {
      waitFor.await()
    } finally {
      Disposer.dispose(disposable)
    }
}
