// Stand-in for the IDE (IntelliJ Platform), which no registry serves: just what this project calls.
package com.intellij.util.messages

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Delivers on the publishing thread to every handler subscribed at that moment and to the
 * listeners declared as java.util.ServiceLoader services of the topic's listener class.
 */
class MessageBus {
  private val handlers = ConcurrentHashMap<Topic<*>, CopyOnWriteArrayList<Any>>()
  private val declaredListeners = ConcurrentHashMap<Topic<*>, List<Any>>()

  /**
   * The connection ends when the scope's job ends.
   */
  fun connect(scope: CoroutineScope): MessageBusConnection {
    val connection = MessageBusConnection(this)
    scope.coroutineContext[Job]?.invokeOnCompletion { connection.disconnect() }
    return connection
  }

  internal fun subscribe(topic: Topic<*>, handler: Any) {
    handlers.computeIfAbsent(topic) { CopyOnWriteArrayList() }.add(handler)
  }

  internal fun unsubscribe(topic: Topic<*>, handler: Any) {
    handlers[topic]?.remove(handler)
  }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val listenerClass = topic.listenerClass
    val proxy = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) {
        return@newProxyInstance if (method.name == "equals") proxy === args[0] else method.invoke(topic, *args.orEmpty())
      }
      val declared = declaredListeners.computeIfAbsent(topic) { ServiceLoader.load(listenerClass).toList() }
      var failure: Throwable? = null
      for (handler in handlers[topic].orEmpty() + declared) {
        try {
          method.invoke(handler, *args.orEmpty())
        } catch (e: InvocationTargetException) {
          // Every handler hears the event; the first failure is thrown after all of them ran.
          failure = failure ?: e.targetException
        }
      }
      failure?.let { throw it }
      null
    }
    return listenerClass.cast(proxy)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscriptions.add(topic to handler)
    bus.subscribe(topic, handler)
  }

  fun disconnect() {
    subscriptions.forEach { (topic, handler) -> bus.unsubscribe(topic, handler) }
    subscriptions.clear()
  }
}
