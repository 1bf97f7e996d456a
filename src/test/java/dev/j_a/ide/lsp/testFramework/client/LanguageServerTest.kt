/*
 * Tests for the mock language server framework, run against the example word server: each test
 * builds a fresh stub project, a coroutine scope, a support with id "test" registered for that
 * project, and a descriptor on top of them. The waitFor helpers run a block and block until a
 * matching event arrives, or throw TimeoutException when their time runs out. Teardown disposes
 * the project, so every disposable registered under it in Disposer is disposed too. It then
 * cancels the scope, which disconnects each bus connection opened with connect(scope).
 */
package dev.j_a.ide.lsp.testFramework.client

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.junit5.fixture.TestFixture
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequest
import dev.j_a.ide.lsp.impl.registry.DefaultLanguageServerSupportRegistry
import dev.j_a.ide.lsp.testFramework.client.conditions.await
import dev.j_a.ide.lsp.testFramework.client.conditions.condition
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerCrash
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerRestart
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStartFailure
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTermination
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerTooManyRestarts
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForServerRefreshEvent
import dev.j_a.ide.lsp.testFramework.client.mockServer.BaseMockLanguageServer
import dev.j_a.ide.lsp.testFramework.client.mockServer.CustomMockServerDescriptor
import dev.j_a.ide.lsp.testFramework.client.mockServer.FileOpenedEvent
import dev.j_a.ide.lsp.testFramework.client.mockServer.MessageRecorder
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockLanguageServerSupport
import dev.j_a.ide.lsp.testFramework.client.mockServer.MockServerLauncher
import dev.j_a.ide.lsp.testFramework.example.WordServer
import dev.j_a.ide.lsp.testFramework.example.WordServerDescriptor
import java.util.concurrent.TimeoutException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LanguageServerTest {
  /**
   * A plain Job, so the cancel in tearDown completes it, and that completion disconnects the bus
   * connections tied to this scope.
   */
  private val scope = CoroutineScope(Job())
  private val project = Project()
  private val support = MockLanguageServerSupport("test").also {
    // Registered while the test object is built, so the support is known for this project before
    // any test starts a server.
    DefaultLanguageServerSupportRegistry.getInstance().register(it, project)
  }
  private val descriptor = WordServerDescriptor(project, support, scope)

  @AfterEach
  fun tearDown() {
    Disposer.dispose(project)
    scope.cancel()
  }

  /**
   * Returned as a lambda so that each wait can run it as its block after it starts listening, and
   * the crash event cannot be missed. Closing the sink of the server-to-client pipe cuts the
   * mock's output to the client.
   */
  private fun crash(): () -> Unit = {
    val launcher = descriptor.waitForLanguageServerStart(scope).serverLauncher as MockServerLauncher
    launcher.serverToClientPipe.sink().close()
  }

  @Test
  fun `a mock server answers requests and the recorder keeps the messages`() {
    val recorder = MessageRecorder(project, scope)
    val server = descriptor.waitForMockServer(scope).remoteMockServer.remoteProxy

    val describe = ServerRequest<String>("example/describe")
    // The waits are nested: the outer one catches the describe request, the inner one the
    // window/logMessage notification that WordMockServer sends before it answers.
    val (answer, request) = recorder.waitForRequestMessage(request = describe) {
      recorder.waitForNotification(ServerRequest<Any>("window/logMessage")) { server.describe("abc").get() }
    }
    // "abc" has length 3 and reverses to "cba".
    assertEquals("3 letters, reversed cba", answer)
    assertTrue(recorder.asJson(request)!!.contains("\"params\":[\"abc\"]"))
    val (_, response) = recorder.waitForResponseMessage(request = describe) { server.describe("xy").get() }
    assertEquals("2 letters, reversed yx", response.result)
    // The last recorded notification is the log sent for "xy".
    assertTrue(recorder.asJson(recorder.notifications.last())!!.contains("describing xy"))
    // The mock's first request has the id of the client's initialize request.
    val client = descriptor.waitForMockServer(scope).localMockServer.client
    // The IDE side answers the mock's refresh request, and the wait returns once that response is
    // recorded.
    recorder.waitForResponseMessage(request = ServerRequest<Void>("workspace/inlayHint/refresh")) { client.refreshInlayHints().get() }
  }

  @Test
  fun `a start prepares the server once and a second start returns the running one`() {
    // The prepare wait is set up before the start so the event is not missed; it is awaited only
    // afterwards.
    val prepared = support.waitForPrepare()
    val configuration = descriptor.waitForLanguageServerStart(scope)
    prepared.await()
    // Starting again through the TestFixture overload gives back the very same configuration, and
    // exactly one configuration exists for id "test".
    assertSame(configuration, TestFixture { descriptor }.waitForLanguageServerStart(scope))
    assertEquals(listOf(configuration), LanguageServerManager.getInstance(project).findServerConfigurations("test"))

    val second = WordServerDescriptor(project, support, scope)
    // onFinished fires from the serverStarted listener, while await runs ensureServerStarted for
    // the second descriptor as its block.
    condition { onFinished ->
      project.messageBus.connect(scope).subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
        override fun serverStarted(descriptor: LanguageServerDescriptor<*>, configurationId: String) = onFinished()
      })
    }.await { LanguageServerManager.getInstance(project).ensureServerStarted(second) }
    val third = WordServerDescriptor(project, support, scope)
    // The configuration found for third carries third itself as its descriptor.
    assertSame(third, third.waitForLanguageServerStart(scope).descriptor)
  }

  /**
   * The only constructor takes a String, so the mock cannot be built without arguments; the start
   * is expected to fail with IllegalArgumentException.
   */
  class NoConstructorMockServer(@Suppress("UNUSED_PARAMETER") name: String) : BaseMockLanguageServer(), WordServer {
    override fun describe(word: String) = throw UnsupportedOperationException()
  }

  @Test
  fun `a mock server that cannot be made fails the start`() {
    val broken = object : CustomMockServerDescriptor<WordServer, NoConstructorMockServer>(
      project, support, scope, WordServer::class.java, NoConstructorMockServer::class.java,
    ) {}
    val error = broken.waitForLanguageServerStartFailure(scope)
    assertTrue(error is IllegalArgumentException, "$error")
  }

  @Test
  fun `a crashed server is restarted with a new mock`() {
    val first = descriptor.waitForLanguageServerStart(scope)
    // The crash wait runs inside the restart wait, so both listeners are in place before crash()
    // closes the pipe.
    val restarted = descriptor.waitForLanguageServerRestart(scope) { descriptor.waitForLanguageServerCrash(scope, block = crash()) }
    assertNotSame(first, restarted)
    // The restarted mock answers: "a" has length 1 and reverses to itself.
    assertEquals("1 letters, reversed a", descriptor.waitForMockServer(scope).remoteMockServer.remoteProxy.describe("a").get())
  }

  @Test
  fun `too many crashes leave the server down`() {
    // Each of the MAX_RESTARTS crashes is followed by a restart; one crash more reports too many
    // restarts.
    repeat(LanguageServerManager.MAX_RESTARTS) { descriptor.waitForLanguageServerRestart(scope, block = crash()) }
    TestFixture { descriptor }.waitForLanguageServerTooManyRestarts(scope, block = crash())
    // An empty block and a 500 ms limit: no start may follow the final crash.
    assertThrows<TimeoutException> { descriptor.waitForLanguageServerStart(scope, 500.milliseconds) {} }
  }

  @Test
  fun `disposing the project terminates the server without a crash`() {
    descriptor.waitForLanguageServerStart(scope)
    // Termination is awaited inside the crash wait, and the crash wait must time out, so disposal
    // is not reported as a crash.
    assertThrows<TimeoutException> {
      descriptor.waitForLanguageServerCrash(scope, 500.milliseconds) {
        descriptor.waitForLanguageServerTermination(scope) { Disposer.dispose(project) }
      }
    }
  }

  @Test
  fun `refresh requests reach the waits of their reason`() {
    val client = descriptor.waitForMockServer(scope).localMockServer.client
    // An inlay hint refresh matches both the INLAY_HINTS filter and the unfiltered wait below, but
    // not SEMANTIC_TOKENS, which therefore times out.
    descriptor.waitForServerRefreshEvent(scope, filterReason = EditorRefreshReason.INLAY_HINTS) { client.refreshInlayHints() }
    descriptor.waitForServerRefreshEvent(scope) { client.refreshInlayHints() }
    assertThrows<TimeoutException> {
      descriptor.waitForServerRefreshEvent(scope, 500.milliseconds, EditorRefreshReason.SEMANTIC_TOKENS) { client.refreshInlayHints() }
    }
    // Publishing diagnostics yields a DIAGNOSTICS refresh event.
    descriptor.waitForServerRefreshEvent(scope, filterReason = EditorRefreshReason.DIAGNOSTICS) {
      client.publishDiagnostics(PublishDiagnosticsParams("file:///a.txt", listOf()))
    }
  }

  @Test
  fun `an opened file reaches the support with a starter`() {
    // Made on first request through its (Project) constructor; openFile publishes fileOpened
    // synchronously on the project's bus.
    val files = FileEditorManager.getInstance(project)
    // The predicate skips the event for /a.txt, so the wait ends on /b.txt.
    val opened = support.waitForFileOpened { it.path == "/b.txt" }.await {
      files.openFile(VirtualFile("/a.txt"))
      files.openFile(VirtualFile("/b.txt"))
    }
    assertEquals("/b.txt", opened.path)

    // From here on, each opened file makes the event's starter start this descriptor's server, so
    // opening /c.txt is enough to start it.
    support.fileOpenedListeners.add(object : MockLanguageServerSupport.FileOpenedListener {
      override fun onFileOpened(event: FileOpenedEvent) = event.serverStarter.ensureServerStarted(descriptor)
    })
    val configuration = descriptor.waitForLanguageServerStart(scope) { files.openFile(VirtualFile("/c.txt")) }
    assertSame(configuration, descriptor.waitForLanguageServerStart(scope))
  }
}
