package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint
import org.eclipse.lsp4j.jsonrpc.messages.Message
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage

/**
 * Hears every message between the client and a server, published on the project's bus.
 */
interface LanguageServerMessageListener {
  /**
   * The configuration id tells apart several running servers of one support.
   */
  fun request(descriptor: LanguageServerDescriptor<*>, configurationId: String, message: RequestMessage, direction: MessageDirection) {}

  fun response(descriptor: LanguageServerDescriptor<*>, configurationId: String, message: ResponseMessage, direction: MessageDirection) {}

  fun notification(descriptor: LanguageServerDescriptor<*>, configurationId: String, message: NotificationMessage, direction: MessageDirection) {}

  enum class MessageDirection { CLIENT_TO_SERVER, SERVER_TO_CLIENT }

  companion object {
    @JvmField
    val TOPIC = Topic("language server messages", LanguageServerMessageListener::class.java)
  }
}

/**
 * Publishes each message with its direction, then passes it on to [consumer]. lsp4j wraps both
 * the outgoing stream and the incoming endpoint with it; a null [direction] is told from the
 * consumer: the endpoint receives what the server sent.
 */
class LanguageServerMessageListenerAdapter(
  private val project: Project,
  private val descriptor: LanguageServerDescriptor<*>,
  private val configurationId: String,
  private val consumer: MessageConsumer,
  direction: LanguageServerMessageListener.MessageDirection?,
) : MessageConsumer {
  /**
   * Given CLIENT_TO_SERVER or SERVER_TO_CLIENT, the consumer's type is not looked at.
   */
  private val direction = direction
    ?: if (consumer is RemoteEndpoint) LanguageServerMessageListener.MessageDirection.SERVER_TO_CLIENT
    else LanguageServerMessageListener.MessageDirection.CLIENT_TO_SERVER

  override fun consume(message: Message) {
    // A sync publisher: listeners run on the thread that reads or writes the message, before it
    // moves on.
    val publisher = project.messageBus.syncPublisher(LanguageServerMessageListener.TOPIC)
    // Any other kind of message is passed on without being published.
    when (message) {
      is RequestMessage -> publisher.request(descriptor, configurationId, message, direction)
      is ResponseMessage -> publisher.response(descriptor, configurationId, message, direction)
      is NotificationMessage -> publisher.notification(descriptor, configurationId, message, direction)
    }
    // Passing on after publishing lets listeners see each message before its receiver acts on it.
    consumer.consume(message)
  }
}
