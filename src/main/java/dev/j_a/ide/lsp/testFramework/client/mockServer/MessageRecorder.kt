/*
 * Records the JSON-RPC requests, responses and notifications that the project's message bus
 * reports for language servers, optionally only those of one server descriptor, and lets tests
 * block until a matching message arrives. The init block subscribes once; each callback appends
 * the message, stores its JSON made with a per-descriptor Gson, notes the connection and direction
 * where needed, and only then calls the registered listeners. The wait methods register a Listener
 * before the test's action runs, and the returned wait removes that listener when it completes. A
 * response is matched to its request by id plus the configuration id and direction taken from both
 * callbacks.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.google.gson.Gson
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListener.MessageDirection
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.testFramework.TestTimeouts
import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

class MessageRecorder(
    project: Project,
    listenerScope: CoroutineScope,
    serverDescriptorFilter: LanguageServerDescriptor<*>? = null,
){
    /**
     * Base with no-op callbacks, so a waiter overrides only the kind of message it watches;
     * callbacks run on whatever thread delivers the message-bus event.
     */
    open class Listener {
        open fun onRequest(request: RequestMessage) {}
        open fun onResponse(response: ResponseMessage) {}
        open fun onNotification(notification: NotificationMessage) {}
    }

    /**
     * Copy-on-write lists let a test iterate while bus callbacks append from another thread; the
     * public property returns the list itself as a read-only view, not a snapshot.
     */
    private val _requests = CopyOnWriteArrayList<RequestMessage>()
    val requests: List<RequestMessage> get() = _requests

    private val _responses = CopyOnWriteArrayList<ResponseMessage>()
    val responses: List<ResponseMessage> get() = _responses

    private val _notifications = CopyOnWriteArrayList<NotificationMessage>()
    val notifications: List<NotificationMessage> get() = _notifications

    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * One Gson per descriptor, because each descriptor's configureGson may register its own
     * adapters.
     */
    private val gsonCache = ConcurrentHashMap<LanguageServerDescriptor<*>, Gson>()

    /**
     * Declared before init, as the init block's callbacks may run on another thread before
     * construction completes.
     */
    private val requestsJson = ConcurrentHashMap<RequestMessage, String>()
    private val responsesJson = ConcurrentHashMap<ResponseMessage, String>()
    private val notificationsJson = ConcurrentHashMap<NotificationMessage, String>()

    /**
     * Each endpoint of each server numbers its requests from the same start, so a response is
     * paired with the request of its id that came the other way over the same connection.
     */
    private val requestOrigins = ConcurrentHashMap<RequestMessage, Pair<String, MessageDirection>>()
    /**
     * Filled for each recorded response with the connection and direction its request had, and
     * compared with requestOrigins in waitForResponse.
     */
    private val answeredRequestOrigins = ConcurrentHashMap<ResponseMessage, Pair<String, MessageDirection>>()

    init {
        // The connection is tied to listenerScope, so recording follows that scope's lifetime
        // rather than close().
        project.messageBus.connect(listenerScope).subscribe(LanguageServerMessageListener.TOPIC, object : LanguageServerMessageListener {
            override fun notification(
                descriptor: LanguageServerDescriptor<*>,
                configurationId: String,
                message: NotificationMessage,
                direction: MessageDirection,
            ) {
                // A null filter accepts messages from every server.
                if (serverDescriptorFilter == null || serverDescriptorFilter == descriptor) {
                    _notifications.add(message)
                    // The JSON is stored before listeners run, so a waiter woken by this message
                    // can already get it from asJson.
                    notificationsJson[message] = findGson(descriptor).toJson(message)
                    listeners.forEach { it.onNotification(message) }
                }
            }

            override fun request(
                descriptor: LanguageServerDescriptor<*>,
                configurationId: String,
                message: RequestMessage,
                direction: MessageDirection,
            ) {
                if (serverDescriptorFilter == null || serverDescriptorFilter == descriptor) {
                    _requests.add(message)
                    requestsJson[message] = findGson(descriptor).toJson(message)
                    // The origin is stored before listeners run, so a response arriving later can
                    // always find it.
                    requestOrigins[message] = configurationId to direction
                    listeners.forEach { it.onRequest(message) }
                }
            }

            override fun response(
                descriptor: LanguageServerDescriptor<*>,
                configurationId: String,
                message: ResponseMessage,
                direction: MessageDirection,
            ) {
                if (serverDescriptorFilter == null || serverDescriptorFilter == descriptor) {
                    _responses.add(message)
                    responsesJson[message] = findGson(descriptor).toJson(message)
                    // A response goes back the way its request came.
                    answeredRequestOrigins[message] = configurationId to MessageDirection.entries.single { it != direction }
                    listeners.forEach { it.onResponse(message) }
                }
            }
        })
    }

    /**
     * Dropping the listeners means pending waits stop receiving messages.
     */
    fun close() {
        listeners.clear()
        _requests.clear()
        _responses.clear()
        _notifications.clear()
    }

    fun waitForRequest(
        request: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
    ) = waitForRequest(request.method, timeout)

    /**
     * The listener is registered before block runs, so a request sent during block is not missed;
     * the await in finally runs even when block throws.
     */
    inline fun <T> waitForRequest(
        timeout: Duration = TestTimeouts.DEFAULT,
        request: ServerRequest<*>,
        block: () -> T
    ): T {
        val waitForRequest = waitForRequest(request.method, timeout)
        try {
            return block()
        } finally {
            waitForRequest.await()
        }
    }

    fun waitForRequest(
        method: String,
        timeout: Duration = TestTimeouts.DEFAULT,
    ) = waitForRequest(timeout) { it.method == method }

    /**
     * Unlike the overload above, await is not in a finally, so it is skipped when block throws.
     */
    inline fun <T> waitForRequestMessage(
        timeout: Duration = TestTimeouts.DEFAULT,
        request: ServerRequest<*>,
        block: () -> T
    ): Pair<T, RequestMessage> {
        val waitForRequest = waitForRequest(request.method, timeout)
        val result: T = block()

        return result to waitForRequest.await()
    }

    /**
     * All request waits go through here; the listener is added before the wait is returned, and
     * withOnComplete removes it once the wait finishes.
     */
    fun waitForRequest(
        timeout: Duration = TestTimeouts.DEFAULT,
        condition: (RequestMessage) -> Boolean,
    ): TestWaitForResult<RequestMessage> {
        val waitFor = TestWaitForResult.create<RequestMessage>(timeout)
        val listener = WaitForRequestListener(condition, waitFor)

        listeners.add(listener)
        return waitFor.withOnComplete {
            listeners.remove(listener)
        }
    }

    fun waitForNotification(
        notification: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
    ) = waitForNotification(notification.method, timeout)


    /**
     * Same ordering as the request variant: register first, run block, then await in finally.
     */
    inline fun <T> waitForNotification(
        notification: ServerRequest<*>,
        timeout: Duration = TestTimeouts.DEFAULT,
        block: () -> T
    ): T {
        val waitForNotification = waitForNotification(notification.method, timeout)
        try {
            return block()
        } finally {
            waitForNotification.await()
        }
    }

    fun waitForNotification(
        method: String,
        timeout: Duration = TestTimeouts.DEFAULT,
    ) = waitForNotification(timeout) { it.method == method }

    /**
     * The notification is returned with block's result; if block throws, no await happens.
     */
    inline fun <T> waitForNotificationMessage(
        timeout: Duration = TestTimeouts.DEFAULT,
        notification: ServerRequest<*>,
        block: () -> T
    ): Pair<T, NotificationMessage> {
        val waitForNotification = waitForNotification(notification.method, timeout)
        val result: T = block()

        return result to waitForNotification.await()
    }

    /**
     * All notification waits go through here, adding and later removing the listener in the same
     * way as for requests.
     */
    fun waitForNotification(
        timeout: Duration = TestTimeouts.DEFAULT,
        condition: (NotificationMessage) -> Boolean,
    ): TestWaitForResult<NotificationMessage> {
        val waitFor = TestWaitForResult.create<NotificationMessage>(timeout)
        val listener = WaitForNotificationListener(condition, waitFor)

        listeners.add(listener)
        return waitFor.withOnComplete {
            listeners.remove(listener)
        }
    }

    inline fun <T> waitForResponseMessage(
        timeout: Duration = TestTimeouts.DEFAULT,
        request: ServerRequest<*>,
        block: () -> T
    ): Pair<T, ResponseMessage> {
        // A response carries no method, so the method is checked on the recorded request it
        // answers.
        val waitForResponse = waitForResponse(timeout) { _, requestMessage -> requestMessage.method == request.method }
        val result: T = block()

        return result to waitForResponse.await()
    }

    fun waitForResponse(
        timeout: Duration = TestTimeouts.DEFAULT,
        condition: (response: ResponseMessage, request: RequestMessage) -> Boolean,
    ): TestWaitForResult<ResponseMessage> {
        val waitFor = TestWaitForResult.create<ResponseMessage>(timeout)
        val listener = object : Listener() {
            override fun onResponse(response: ResponseMessage) {
                // Matches the response to an earlier recorded request by id and connection; a
                // response whose request was not recorded throws from inside the message-bus
                // callback.
                val request = requests.firstOrNull { it.id == response.id && requestOrigins[it] == answeredRequestOrigins[response] }
                    ?: throw IllegalArgumentException("No matching request found for response: $response")
                // A response failing the condition leaves the listener registered for later ones.
                if (condition(response, request)) {
                    waitFor.proceed(response)
                }
            }
        }

        listeners.add(listener)
        return waitFor.withOnComplete {
            listeners.remove(listener)
        }
    }

    private fun findGson(descriptor: LanguageServerDescriptor<*>): Gson {
        // computeIfAbsent builds the Gson once per descriptor and hands every later caller that
        // same instance.
        return gsonCache.computeIfAbsent(descriptor) {
            defaultGsonBuilder.also { descriptor.configureGson(it) }.create()
        }
    }

    /**
     * Null for a message that was never recorded, such as one filtered out by the descriptor
     * filter.
     */
    fun asJson(notification: NotificationMessage): String? {
        return notificationsJson[notification]
    }

    fun asJson(request: RequestMessage): String? {
        return requestsJson[request]
    }

    fun asJson(response: ResponseMessage): String? {
        return responsesJson[response]
    }

    // A new builder each time, so one descriptor's adapters stay out of another's Gson.
    private val defaultGsonBuilder get() = object : MessageJsonHandler(mapOf()) {}.defaultGsonBuilder
}
