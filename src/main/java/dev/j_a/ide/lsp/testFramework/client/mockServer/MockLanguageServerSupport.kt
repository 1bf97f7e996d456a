package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.BaseLanguageServerSupport
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.conditions.TestCondition
import dev.j_a.ide.lsp.testFramework.client.conditions.TestConditionWithResult
import dev.j_a.ide.lsp.testFramework.client.conditions.condition
import dev.j_a.ide.lsp.testFramework.client.conditions.conditionWithResult
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A mock implementation of the [LanguageServerSupport] that is intended to be used
 * in tests and has more functionality to inspect the inner working of the supported server.
 */
class MockLanguageServerSupport(id: String) : BaseLanguageServerSupport(id, "Mock Server") {
    /**
     * Prepare listeners are never removed, so each one runs again on every later prepare call.
     */
    private val prepareListeners = CopyOnWriteArrayList<Runnable>()
    /**
     * Copy-on-write lists let a listener remove itself during dispatch without a
     * ConcurrentModificationException. Each loop walks a snapshot, so listeners added meanwhile
     * miss the current event.
     */
    internal val fileOpenedListeners = CopyOnWriteArrayList<FileOpenedListener>()

    /**
     * Creates a condition that becomes resolved as soon as the [prepare] method was called.
     *
     * Note that the condition will only check events that occurred after the creation of the
     * condition and does not look into past events.
     */
    fun waitForPrepare(): TestCondition =
        condition { conditionFulfilled ->
            prepareListeners.add(Runnable { conditionFulfilled() })
        }

    /**
     * Creates a condition which becomes fulfilled with the given file once the [fileOpened] method
     * is called with a file that matches the [selector].
     *
     * Note that the condition will only check events that occurred after the creation
     * of the condition and does not look into past events.
     *
     * If no selector is given the first time the [fileOpened] method is called, the TestCondition
     * becomes fulfilled.
     */
    fun waitForFileOpened(selector: (VirtualFile) -> Boolean = { true }): TestConditionWithResult<VirtualFile> =
        conditionWithResult<VirtualFile> { conditionFulfilled ->
            fileOpenedListeners.add(object : FileOpenedListener {
                override fun onFileOpened(event: FileOpenedEvent) {
                    if (selector(event.file)) {
                        // Removing itself first makes the condition fire once, for the first
                        // matching file only. A non-matching file leaves the listener registered.
                        fileOpenedListeners.remove(this)
                        conditionFulfilled(event.file)
                    }
                }
            })
        }

    override suspend fun prepare(project: Project) {
        // Runs on the caller's coroutine, so a condition is fulfilled before prepare returns.
        for (listener in prepareListeners) {
            listener.run()
        }
    }

    override fun fileOpened(project: Project, file: VirtualFile, serverStarter: LanguageServerSupport.LanguageServerStarter) {
        // One event instance is shared by all listeners registered at this moment.
        val event = FileOpenedEvent(file, serverStarter)
        for (listener in fileOpenedListeners) {
            listener.onFileOpened(event)
        }
    }

    /**
     * Internal hook kept so conditions can see the starter passed with each opened file.
     */
    internal interface FileOpenedListener {
        fun onFileOpened(event: FileOpenedEvent)
    }
}
