/*
 * A JUnit 5 extension that fails a test class if any LanguageServerSupport is still registered in
 * the default registry once all of its tests have run. beforeAll puts a LeakTracker into the
 * GLOBAL store under a fixed key, and afterAll reads it back and runs the check.
 */
package dev.j_a.ide.lsp.testFramework.client.annotations

import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import org.jetbrains.annotations.TestOnly
import org.junit.jupiter.api.extension.AfterAllCallback
import org.junit.jupiter.api.extension.BeforeAllCallback
import org.junit.jupiter.api.extension.ExtensionContext
import org.junit.jupiter.api.extension.ExtensionContext.Namespace.GLOBAL
import org.junit.jupiter.api.extension.ExtensionContext.Store

@TestOnly
class LanguageServerSupportLeakTracker : BeforeAllCallback, AfterAllCallback {
  @TestOnly
  private class LeakTracker {
    fun checkNothingLeaked() {
      // The registry is read at call time and the tracker keeps no snapshot, so every support
      // registered at that point counts as leaked, including one that was registered before the
      // class ran.
      val leaked = DefaultLanguageServerSupportRegistry.getInstance().registered
        .map(LanguageServerSupport::id)

      if (leaked.isNotEmpty()) {
        // error throws IllegalStateException, which fails the class's afterAll with the ids that
        // were left over.
        error("LanguageServerSupport items were not removed: $leaked")
      }
    }
  }

  /**
   * The reified T lets callers write typedGet<LeakTracker>(KEY) instead of passing a Class object.
   */
  private inline fun <reified T : Any> Store.typedGet(key: String): T = get(key, T::class.java)

  override fun beforeAll(context: ExtensionContext) {
    context.getStore(GLOBAL).put(KEY, LeakTracker())
  }

  override fun afterAll(context: ExtensionContext) {
    context.getStore(GLOBAL).typedGet<LeakTracker>(KEY).checkNothingLeaked()
  }

  companion object {
    private const val KEY = "LanguageServerSupport leak tracker"
  }
}
