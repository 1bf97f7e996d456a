package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.nio.channels.Pipe
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient

/**
 * The client's launcher of a mock server: [remoteMockServer] is the client's end, [remoteClient]
 * the mock's. Closing the mock's output, [serverToClientPipe]'s sink, ends the connection as a
 * crash of the server would.
 */
class MockServerLauncher<T>(
  val remoteMockServer: Launcher<T>,
  val clientToServerPipe: Pipe,
  val serverToClientPipe: Pipe,
  val localMockServer: BaseMockLanguageServer,
  val remoteClient: Launcher<LanguageClient>,
  private val remoteServerExecutor: ExecutorService,
  private val remoteClientExecutor: ExecutorService,
  private val clientShutdown: Runnable,
) : ShutdownAwareLauncher<T>, Launcher<T> by remoteMockServer {
  /**
   * Starts both ends; the future is the client's end, done when the mock's output is closed.
   */
  override fun startListening(): Future<Void> {
    // The mock's end starts first, and its future is not kept. Pipe closure in shutdown ends it.
    remoteClient.startListening()
    // Done when the mock's output, serverToClientPipe's sink, is closed.
    return remoteMockServer.startListening()
  }

  override fun shutdown() {
    // All four ends are closed, so both readers see the end of their stream.
    for (channel in listOf(clientToServerPipe.sink(), clientToServerPipe.source(), serverToClientPipe.sink(), serverToClientPipe.source())) {
      channel.close()
    }
    // shutdownNow interrupts the threads still reading.
    remoteServerExecutor.shutdownNow()
    remoteClientExecutor.shutdownNow()
    // Runs last. The manager's callback removes the configuration, so the ended connection is not
    // taken for a crash.
    clientShutdown.run()
  }
}
