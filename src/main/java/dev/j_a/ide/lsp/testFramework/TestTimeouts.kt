package dev.j_a.ide.lsp.testFramework

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Every wait helper shares this, so one change widens all test waits.
 */
object TestTimeouts {
  /** How long a wait of the test framework lasts unless it is given a timeout. */
  val DEFAULT: Duration = 10.seconds
}
