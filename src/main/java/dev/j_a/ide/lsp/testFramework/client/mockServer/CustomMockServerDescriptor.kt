/*
 * Runs a mock language server inside the test JVM and connects it to the IDE's LSP client through
 * two in-memory pipes, one for each direction. createServerLauncher instantiates the mock, applies
 * capabilities and builds two LSP4J launchers, one per end, that read and write those pipes
 * crosswise. It packs the pipes, executors and both ends into a MockServerLauncher.
 * waitForMockServer later waits for the server to start and reads those same objects back out of
 * that launcher for the test.
 */
package dev.j_a.ide.lsp.testFramework.client.mockServer

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ConcurrencyUtil
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.CustomLanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.LanguageServerMessageListenerAdapter
import dev.j_a.ide.lsp.testFramework.client.conditions.waitForLanguageServerStart
import dev.j_a.ide.lsp.testFramework.client.fixtures.tryNewInstance
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A [CustomLanguageServerDescriptor] for testing a language server client
 * with a mock server inside the current JVM process.
 *
 * @param R the [org.eclipse.lsp4j.services.LanguageServer] implemented by the [mockServerImplementation].
 * @param L the type of mock server implementation.
 *          It must implement [R] and must implement [BaseMockLanguageServer].
 *          It must have either a public no-param constructor or one
 *          taking a [CoroutineScope] as a sole argument.
 */
abstract class CustomMockServerDescriptor<R : LanguageServer, L : BaseMockLanguageServer>(
    project: Project,
    serverSupport: LanguageServerSupport,
    private val scope: CoroutineScope,
    serverType: Class<out R>,
    private val mockServerImplementation: Class<out L>,
) : CustomLanguageServerDescriptor<R>(
    project,
    serverSupport,
    serverType,
) {
    /**
     * Construction fails with IllegalArgumentException unless the support is a
     * MockLanguageServerSupport.
     */
    init {
        require(serverSupport is MockLanguageServerSupport) { "$serverSupport must be a MockLanguageServerSupport" }
    }

    /**
     * Mock servers can drive all files.
     */
    override fun isSupported(file: VirtualFile) = true

    /**
     * A waiter to get access to the server objects.
     * @param testScope a [CoroutineScope] in which to run the waiting.
     */
    fun waitForMockServer(
        testScope: CoroutineScope,
    ): MockServerSetup<R, L> {
        // Suspends the test in testScope until the server has started; the configuration it
        // returns carries the launcher built by createServerLauncher, which the check below relies
        // on.
        val configuration = waitForLanguageServerStart(
            testScope
        )
        val serverLauncher = configuration.serverLauncher
        check(serverLauncher is MockServerLauncher) {
            "Expected a MockServerLauncher for $configuration"
        }

        return MockServerSetup(
            serverLauncher.remoteMockServer,
            serverLauncher.localMockServer,
            serverLauncher.remoteClient,
            configuration,
        )
    }

    /**
     * Specify the capabilities of the mock server.
     * By default it supports all capabilities.
     */
    override fun customize(capabilities: ServerCapabilities) {}

    override fun createServerLauncher(
        configurationId: String,
        client: LanguageClient,
        workspaceFolders: Collection<Path>,
        clientShutdown: Runnable,
        onServerProcessTermination: (Int, String) -> Unit,
    ): ShutdownAwareLauncher<R> {
        // Each pipe is one-way: the client writes into clientToServerPipe and the server reads it,
        // and serverToClientPipe carries the replies back.
        val clientToServerPipe = Pipe.open()
        val serverToClientPipe = Pipe.open()

        // The constructor taking the descriptor's CoroutineScope is tried first and the
        // no-argument one second; if both attempts yield null, requireNotNull throws.
        val server = requireNotNull(
            tryNewInstance(mockServerImplementation, arrayOf<Class<*>>(CoroutineScope::class.java), arrayOf<Any>(scope))
                ?: tryNewInstance(mockServerImplementation, arrayOf<Class<*>>(), arrayOf<Any>())
        )

        // The defaults are built first so that a subclass override of customize can edit that same
        // object before the server receives it.
        val capabilities = createDefaultMockServerCapabilities()
        customize(capabilities)
        server.setServerCapabilities(capabilities)

        // The server end gets its own pool of two named threads, separate from the client end's
        // pool below.
        val remoteServerExecutor =
            Executors.newFixedThreadPool(
                2,
                ConcurrencyUtil.newNamedThreadFactory("LSP Mock server for $this")
            )
        // The mock server's end reads client requests from clientToServerPipe and writes to
        // serverToClientPipe; its remote proxy implements LanguageClient so the mock can call back
        // into the IDE client.
        val localServerLauncher =
            LSPLauncher.Builder<LanguageClient>()
                .setClassLoader(javaClass.classLoader)
                .setLocalService(server)
                .setRemoteInterface(LanguageClient::class.java)
                .setInput(Channels.newInputStream(clientToServerPipe.source()))
                .setOutput(Channels.newOutputStream(serverToClientPipe.sink()))
                .setExecutorService(remoteServerExecutor)
                .configureGson(::configureGson)
                .create()

        val remoteClientExecutor =
            Executors.newFixedThreadPool(
                2,
                ConcurrencyUtil.newNamedThreadFactory("LSP Mock client for $this")
            )
        // This mirrors the server end with the pipes swapped, exposing serverType as the remote
        // proxy; wrapMessages passes each message through a listener adapter tagged with
        // configurationId.
        val platformServerLauncher =
            LSPLauncher.Builder<R>()
                .setClassLoader(javaClass.classLoader)
                .setLocalService(client)
                .setRemoteInterface(serverType)
                .setInput(Channels.newInputStream(serverToClientPipe.source()))
                .setOutput(Channels.newOutputStream(clientToServerPipe.sink()))
                .setExecutorService(remoteClientExecutor)
                .configureGson(::configureGson)
                .wrapMessages { LanguageServerMessageListenerAdapter(project, this, configurationId, it, null) }
                .create()

        // The mock server gets the proxy for reaching the client only after both launchers exist,
        // so both ends of the pipes are connected before it can send anything.
        server.connect(localServerLauncher.remoteProxy)

        // Pipes, executors and clientShutdown are handed over together so the returned launcher
        // holds every resource created above.
        return MockServerLauncher(
            remoteMockServer = platformServerLauncher,
            clientToServerPipe,
            serverToClientPipe,
            localMockServer = server,
            remoteClient = localServerLauncher,
            remoteServerExecutor,
            remoteClientExecutor,
            clientShutdown,
        )
    }
}
