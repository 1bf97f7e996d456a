// Stand-in for the IDE (IntelliJ Platform), which no registry serves: just what this project calls.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Keeps the tree of disposables: disposing one disposes its children first, each only once.
 */
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed = Collections.newSetFromMap(IdentityHashMap<Disposable, Boolean>())

  fun newCheckedDisposable(parent: Disposable, name: String): Disposable {
    val disposable = object : Disposable {
      override fun dispose() {}

      override fun toString() = name
    }
    register(parent, disposable)
    return disposable
  }

  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    // Unlike the IDE's Disposer, there is no check that the parent is already disposed.
    children.getOrPut(parent) { mutableListOf() }.add(child)
    parents[child] = parent
  }

  fun dispose(disposable: Disposable) {
    val toDispose = synchronized(this) {
      if (!disposed.add(disposable)) return
      parents.remove(disposable)?.let { children[it]?.remove(disposable) }
      children.remove(disposable).orEmpty()
    }
    toDispose.asReversed().forEach(::dispose)
    disposable.dispose()
  }
}
