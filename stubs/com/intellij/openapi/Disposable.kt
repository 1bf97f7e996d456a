// Stand-in for the IDE (IntelliJ Platform), which no registry serves: just what this project calls.
package com.intellij.openapi

fun interface Disposable {
  fun dispose()
}
