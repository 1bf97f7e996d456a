/*
 * Bridge a message recorder to a test wait: each listener checks every recorded message of its
 * kind and hands each match to the wait. A later match calls proceed again, but the wait keeps the
 * first value, because its future completes only once.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.testFramework.conditions.TestWaitForResult
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage

/**
 * Ends [waitFor] with the first request that fulfils [condition].
 */
class WaitForRequestListener(
  private val condition: (RequestMessage) -> Boolean,
  private val waitFor: TestWaitForResult<RequestMessage>,
) : MessageRecorder.Listener() {
  override fun onRequest(request: RequestMessage) {
    if (condition(request)) waitFor.proceed(request)
  }
}

/**
 * Ends [waitFor] with the first notification that fulfils [condition].
 */
class WaitForNotificationListener(
  private val condition: (NotificationMessage) -> Boolean,
  private val waitFor: TestWaitForResult<NotificationMessage>,
) : MessageRecorder.Listener() {
  override fun onNotification(notification: NotificationMessage) {
    if (condition(notification)) waitFor.proceed(notification)
  }
}
