/*
 * Runs two nested test classes through the JUnit Platform test kit to check the leak tracker
 * extension. A class whose test disposes its registration has no failed container. A class whose
 * test leaves a support registered fails its container, with a message that names the leaked
 * support.
 */
package dev.j_a.ide.lsp.testFramework.client

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.testFramework.client.annotations.LanguageServerSupportLeakTracker
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.engine.discovery.DiscoverySelectors.selectClass
import org.junit.platform.testkit.engine.EngineTestKit

class LanguageServerSupportLeakTrackerTest {
  @ExtendWith(LanguageServerSupportLeakTracker::class)
  class CleanCase {
    @Test
    fun registersAndDisposes() {
      val disposable = Disposable {}
      DefaultLanguageServerSupportRegistry.getInstance().register(MockLanguageServerSupport("clean"), disposable)
      // Disposing runs the removal that register attached to the disposable, so the tracker finds
      // nothing left.
      Disposer.dispose(disposable)
    }
  }

  @ExtendWith(LanguageServerSupportLeakTracker::class)
  class LeakingCase {
    @Test
    fun registersAndKeeps() {
      // leak is a companion field, so it outlives the test and the support is still registered
      // when the tracker checks.
      DefaultLanguageServerSupportRegistry.getInstance().register(MockLanguageServerSupport("leaked"), leak)
    }
  }

  /**
   * Counts only failed container events, which is where the tracker's check fails, not on the test
   * itself.
   */
  private fun run(testClass: Class<*>) =
    EngineTestKit.engine("junit-jupiter").selectors(selectClass(testClass)).execute().containerEvents().failed()

  @Test
  fun `a class that leaves a support registered fails`() {
    assertEquals(0, run(CleanCase::class.java).count())
    try {
      // single() requires exactly one failed container event.
      val failure = run(LeakingCase::class.java).list().single().getPayload(TestExecutionResult::class.java).get()
      assertEquals("LanguageServerSupport items were not removed: [leaked]", failure.throwable.get().message)
    } finally {
      // Unregisters the leaked support from the shared registry even if an assertion above fails,
      // so later tests do not see it.
      Disposer.dispose(leak)
    }
  }

  companion object {
    private val leak = Disposable {}
  }
}
