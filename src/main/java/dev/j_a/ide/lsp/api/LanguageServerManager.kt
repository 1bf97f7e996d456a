package dev.j_a.ide.lsp.api

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.impl.client.DefaultLanguageClient
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Starts the project's language servers, restarts those that crash and shuts them all down when
 * the project is disposed. Its events go to [LanguageServerManagerListener.TOPIC].
 */
class LanguageServerManager(private val project: Project) : Disposable {
  /**
   * SupervisorJob keeps one failed start from cancelling the others. IO suits the blocking wait on
   * each connection.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Holds only the servers still ours, keyed by configuration id. Whoever removes an entry first
   * owns its shutdown.
   */
  private val configurations = ConcurrentHashMap<String, LanguageServerConfiguration<*>>()
  /**
   * Descriptors whose start is under way. Together with configurations, this stops a second start
   * of the same descriptor.
   */
  private val starting = ConcurrentHashMap.newKeySet<LanguageServerDescriptor<*>>()
  /**
   * Crashes per descriptor over this manager's life. This class never lowers the count.
   */
  private val restarts = ConcurrentHashMap<LanguageServerDescriptor<*>, Int>()
  /**
   * Shared by all supports: the third start in this manager gets suffix 3, whatever its support.
   */
  private val configurationCount = AtomicInteger()

  /**
   * Listeners run on the publishing thread before the call returns.
   */
  private val publisher
    get() = project.messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)

  fun findServerConfigurations(supportId: String): List<LanguageServerConfiguration<*>> =
    configurations.values.filter { it.descriptor.serverSupport.id == supportId }

  /**
   * Starts the descriptor's server in the background, unless it is running or starting already.
   */
  @Synchronized
  fun ensureServerStarted(descriptor: LanguageServerDescriptor<*>) {
    // Both checks are needed: configurations covers running servers, starting covers pending ones.
    // The lock matches the handover to configurations below.
    if (configurations.values.none { it.descriptor == descriptor } && starting.add(descriptor)) {
      start(descriptor, restart = false)
    }
  }

  private fun <T : LanguageServer> start(descriptor: LanguageServerDescriptor<T>, restart: Boolean) {
    scope.launch {
      var launcher: ShutdownAwareLauncher<T>? = null
      val (configuration, listening) = try {
        descriptor.serverSupport.prepare(project)
        // For example "x-3": the support id plus this manager's counter.
        val configurationId = "${descriptor.serverSupport.id}-${configurationCount.incrementAndGet()}"
        val client = DefaultLanguageClient(project)
        // The clientShutdown callback removes the configuration, so a deliberate shutdown makes
        // the check after the wait return quietly.
        launcher = descriptor.createServerLauncher(
          configurationId,
          client,
          emptyList(),
          { configurations.remove(configurationId) },
          // A server's end is told by its connection ending, which every kind of server has.
          { _, _ -> },
        )
        val configuration = LanguageServerConfiguration(configurationId, descriptor, launcher)
        // Set before listening starts, so no server message reaches the client while its
        // configuration is unset.
        client.configuration = configuration
        val listening = launcher.startListening()
        // The initialized notification must follow the answer to initialize.
        launcher.remoteProxy.initialize(InitializeParams().apply { capabilities = DefaultLanguageClient.capabilities() }).await()
        launcher.remoteProxy.initialized(InitializedParams())
        configuration to listening
      } catch (e: Exception) {
        // The launcher is null when the failure came before it was made. A failed start is neither
        // counted nor restarted.
        launcher?.shutdown()
        starting.remove(descriptor)
        publisher.serverStartFailed(descriptor, e)
        return@launch
      }
      // The descriptor moves from starting to configurations under the lock of
      // ensureServerStarted, so no check sees it in neither.
      synchronized(this@LanguageServerManager) {
        configurations[configuration.id] = configuration
        starting.remove(descriptor)
      }
      publisher.serverStarted(descriptor, configuration.id)
      // A restart publishes serverStarted first, then serverRestarted.
      if (restart) publisher.serverRestarted(descriptor, configuration)

      // Scope cancellation interrupts the wait and ends the coroutine here, so dispose is not
      // reported as a crash.
      runInterruptible {
        try {
          listening.get()
        } catch (e: ExecutionException) {
          // The connection ended with an error: it ended all the same.
        }
      }
      // The connection ended while the server was still ours: it crashed.
      if (configurations.remove(configuration.id) == null) return@launch
      configuration.serverLauncher.shutdown()
      publisher.serverCrashed(descriptor, configuration.id)
      // merge returns the new count. With MAX_RESTARTS at 3, crashes 1 to 3 restart and the fourth
      // publishes tooManyRestarts.
      if (restarts.merge(descriptor, 1, Int::plus)!! > MAX_RESTARTS) {
        publisher.tooManyRestarts(descriptor)
      } else if (starting.add(descriptor)) {
        start(descriptor, restart = true)
      }
    }
  }

  /**
   * Shuts each running server down: shutdown request, exit notification, then its launcher.
   */
  override fun dispose() {
    // Cancelled first, so no start or restart begins during shutdown.
    scope.cancel()
    for (configuration in configurations.values) {
      // Claims the entry. A server already taken by the crash path is skipped, and claiming it
      // here makes the crash path return.
      if (configurations.remove(configuration.id) == null) continue
      val server = configuration.serverLauncher.remoteProxy
      // Failures and timeouts are ignored, so exit and the launcher shutdown still run.
      runCatching { server.shutdown().get(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS) }
      runCatching { server.exit() }
      configuration.serverLauncher.shutdown()
      publisher.serverTerminated(configuration.descriptor, configuration.id)
    }
  }

  companion object {
    /** Restarts of one descriptor after crashes; the crash after them leaves it down. */
    const val MAX_RESTARTS = 3
    /**
     * Applied per server, so dispose may wait this long for each one.
     */
    private const val SHUTDOWN_TIMEOUT_SECONDS = 5L

    @JvmStatic
    fun getInstance(project: Project): LanguageServerManager = project.getService(LanguageServerManager::class.java)
  }
}
