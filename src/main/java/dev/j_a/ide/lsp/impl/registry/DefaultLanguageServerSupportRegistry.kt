package dev.j_a.ide.lsp.impl.registry

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import dev.j_a.ide.lsp.api.LanguageServerSupport
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The supports known to the application; each stays registered until the Disposable it was
 * registered with is disposed.
 */
class DefaultLanguageServerSupportRegistry {
  /**
   * Copy-on-write, so a reader's iteration never sees a change made during it.
   */
  private val supports = CopyOnWriteArrayList<LanguageServerSupport>()

  /**
   * A snapshot that callers can iterate while supports come and go.
   */
  val registered: List<LanguageServerSupport>
    get() = supports.toList()

  /**
   * A support registered twice is held twice. Each disposal removes one occurrence.
   */
  fun register(support: LanguageServerSupport, parentDisposable: Disposable) {
    supports.add(support)
    Disposer.register(parentDisposable) { supports.remove(support) }
  }

  companion object {
    /**
     * One per application, made when the class loads.
     */
    private val instance = DefaultLanguageServerSupportRegistry()

    @JvmStatic
    fun getInstance(): DefaultLanguageServerSupportRegistry = instance
  }
}
