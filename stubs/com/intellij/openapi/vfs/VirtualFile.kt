// Stand-in for the IDE (IntelliJ Platform), which no registry serves: just what this project calls.
package com.intellij.openapi.vfs

/**
 * A plain handle of a file by its path.
 */
class VirtualFile(val path: String) {
  override fun toString() = path
}
