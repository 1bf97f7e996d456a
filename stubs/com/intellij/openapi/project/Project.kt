// Stand-in for the IDE (IntelliJ Platform), which no registry serves: just what this project calls.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus

/**
 * An open project: its message bus and its services, one instance a class, made with a (Project)
 * constructor and disposed with the project. Dispose it with [Disposer.dispose].
 */
class Project : Disposable {
  val messageBus = MessageBus()

  @Volatile
  var isDisposed = false
    private set

  private val services = HashMap<Class<*>, Any>()

  /**
   * Unlike the IDE, needs no service registration.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      serviceClass.getConstructor(Project::class.java).newInstance(this).also {
        if (it is Disposable) Disposer.register(this, it)
      }
    })
  }

  override fun dispose() {
    isDisposed = true
  }
}
