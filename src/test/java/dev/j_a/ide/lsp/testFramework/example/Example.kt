package dev.j_a.ide.lsp.testFramework.example

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTermination
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.MessageRecorder
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The server's side of the example: it describes a word.
 */
interface WordServer : LanguageServer {
  /**
   * The recorder and the tests look requests up by this method name.
   */
  @JsonRequest("example/describe")
  fun describe(word: String): CompletableFuture<String>
}

/**
 * The mock of [WordServer]: it logs each word to the client and answers with what it computed.
 */
class WordMockServer : BaseMockLanguageServer(), WordServer {
  override fun describe(word: String): CompletableFuture<String> {
    // Sent before the answer is returned, so the client gets the log ahead of the response.
    client.logMessage(MessageParams(MessageType.Info, "describing $word"))
    // For "abc" this gives "3 letters, reversed cba".
    return CompletableFuture.completedFuture("${word.length} letters, reversed ${word.reversed()}")
  }
}

class WordServerDescriptor(project: Project, serverSupport: LanguageServerSupport, scope: CoroutineScope) :
  CustomMockServerDescriptor<WordServer, WordMockServer>(
    project,
    serverSupport,
    scope,
    WordServer::class.java,
    WordMockServer::class.java,
  )

/**
 * Starts a mock server as a plug-in's test does, sends it one request a word of [args], prints its
 * answers and the recorded messages, then disposes the project and waits for the server's end.
 */
fun main(args: Array<String>) = runBlocking {
  val project = Project()
  val support = MockLanguageServerSupport("example")
  DefaultLanguageServerSupportRegistry.getInstance().register(support, project)
  val descriptor = WordServerDescriptor(project, support, this)
  /**
   * Made before the first request so that it records all of them.
   */
  val recorder = MessageRecorder(project, this, descriptor)

  val server = descriptor.waitForMockServer(this).remoteMockServer.remoteProxy
  for (word in args) {
    println("$word: ${server.describe(word).get()}")
  }
  println("recorded requests: ${recorder.requests.map { it.method }}")
  println("recorded notifications: ${recorder.notifications.map { it.method }}")

  /**
   * Disposing inside the wait means the termination cannot come before the listener is subscribed.
   */
  descriptor.waitForLanguageServerTermination(this) { Disposer.dispose(project) }
  println("server terminated")
}
