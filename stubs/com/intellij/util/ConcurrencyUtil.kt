// Stand-in for the IDE (IntelliJ Platform), which no registry serves: just what this project calls.
package com.intellij.util

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

object ConcurrencyUtil {
  /**
   * Daemon threads named after [name] and a running number.
   */
  @JvmStatic
  fun newNamedThreadFactory(name: String): ThreadFactory {
    val count = AtomicInteger()
    return ThreadFactory { runnable -> Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
  }
}
