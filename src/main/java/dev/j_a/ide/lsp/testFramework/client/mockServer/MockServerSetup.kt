package dev.j_a.ide.lsp.testFramework.client.mockServer

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A started mock server: the client's end [remoteMockServer], whose remote proxy sends the mock
 * requests, the mock itself, the mock's end [remoteClient] and the server's configuration.
 */
class MockServerSetup<R : LanguageServer, L : BaseMockLanguageServer>(
  val remoteMockServer: Launcher<R>,
  localMockServer: BaseMockLanguageServer,
  val remoteClient: Launcher<LanguageClient>,
  val configuration: LanguageServerConfiguration<R>,
) {
  /**
   * Unchecked: a wrong L fails only where the mock is used as L.
   */
  @Suppress("UNCHECKED_CAST")
  val localMockServer: L = localMockServer as L
}
