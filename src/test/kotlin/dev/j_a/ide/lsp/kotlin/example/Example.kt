/*
 * The README's example, kept with the tests so that it does not ship: a client and a small plain
 * lsp4j server joined by lsp4j's launchers over piped streams in one process. The client side is
 * a SuspendingLanguageClient behind LanguageClientAdapter, and it calls the server through
 * LanguageServerAdapter. Arguments: a text file and a zero-based line:column to hover at.
 */
package dev.j_a.ide.lsp.kotlin.example

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageClientAdapter
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageServerAdapter
import java.io.File
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * The server: hover answers the word under the position in the document opened last.
 */
class WordServer : LanguageServer {
    /**
     * Must be set before any call reaches the server: initialize and didOpen call it at once, and
     * reading it unset throws. main sets it from the server launcher's remote proxy before
     * startListening.
     */
    lateinit var client: LanguageClient
    /**
     * Holds only the last opened document's text, shared with textDocuments below. It stays empty
     * until didOpen, so a hover before then finds no word and answers null.
     */
    private var text = ""

    /**
     * Sends two notifications, then a workspaceFolders request. The answer is built only when the
     * client replies, without holding the lsp4j thread. With PrintingClient's single folder the
     * name reads "word server for 1 folder(s)".
     */
    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        client.showMessage(MessageParams(MessageType.Info, "word server starting"))
        client.logMessage(MessageParams(MessageType.Log, "asking for the workspace folders"))
        return client.workspaceFolders().thenApply { folders ->
            InitializeResult(ServerCapabilities().apply { setHoverProvider(true) }, ServerInfo("word server for ${folders.size} folder(s)"))
        }
    }

    override fun initialized(params: InitializedParams) {}
    /**
     * Completes at once with null, the LSP result of shutdown.
     */
    override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture(null)
    override fun exit() {}
    /**
     * Overrides only the two workspace notifications; the interface's defaults stand for the rest.
     */
    private val workspace = object : WorkspaceService {
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
    }

    private val textDocuments = object : TextDocumentService {
        // Replaces any earlier text, so hover always looks at the document opened last. For the
        // opened URI it publishes an empty diagnostics list, which PrintingClient prints as "0
        // for" that URI.
        override fun didOpen(params: DidOpenTextDocumentParams) {
            text = params.textDocument.text
            client.logMessage(MessageParams(MessageType.Log, "opened ${params.textDocument.uri}"))
            client.publishDiagnostics(PublishDiagnosticsParams(params.textDocument.uri, listOf()))
        }
        override fun didChange(params: DidChangeTextDocumentParams) {}
        override fun didClose(params: DidCloseTextDocumentParams) {}
        override fun didSave(params: DidSaveTextDocumentParams) {}
        // Finds the \w+ run whose inclusive range holds the zero-based character. For the line
        // "val x = 1", matches are "val" (0..2), "x" (4..4) and "1" (8..8). Character 4 gives "x",
        // and character 3, a space, gives null. A line past the end becomes "" and also answers
        // null.
        override fun hover(params: HoverParams): CompletableFuture<Hover?> {
            val line = text.lines().getOrNull(params.position.line) ?: ""
            val word = Regex("\\w+").findAll(line).firstOrNull { params.position.character in it.range }
            return CompletableFuture.completedFuture(word?.let { Hover(MarkupContent(MarkupKind.PLAINTEXT, it.value)) })
        }
    }

    override fun getWorkspaceService() = workspace
    override fun getTextDocumentService() = textDocuments
}

/**
 * The client: it prints what the server sends and answers one workspace folder, the current one.
 */
object PrintingClient : SuspendingLanguageClient {
    override suspend fun showMessage(messageParams: MessageParams) = println("client shown: ${messageParams.message}")
    override suspend fun logMessage(message: MessageParams) = println("client log: ${message.message}")
    override suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) =
        println("client diagnostics: ${diagnostics.diagnostics.size} for ${diagnostics.uri}")
    /**
     * Answers one folder, the working directory as a file URI.
     */
    override suspend fun workspaceFolders() = listOf(WorkspaceFolder(File(".").toURI().toString(), "current"))
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams) = ApplyWorkspaceEditResponse(false)
    override suspend fun showMessageRequest(requestParams: ShowMessageRequestParams) = MessageActionItem()
    override suspend fun showDocument(params: ShowDocumentParams) = ShowDocumentResult(false)
    /**
     * Answers one null per requested item, keeping the result as long as the request's items, as
     * LSP asks for configuration.
     */
    override suspend fun configuration(configurationParams: ConfigurationParams) = configurationParams.items.map { null }
    /**
     * The remaining calls are accepted and do nothing.
     */
    override suspend fun registerCapability(params: RegistrationParams) {}
    override suspend fun unregisterCapability(params: UnregistrationParams) {}
    override suspend fun createProgress(params: WorkDoneProgressCreateParams) {}
    override suspend fun refreshSemanticTokens() {}
    override suspend fun refreshCodeLenses() {}
    override suspend fun refreshInlayHints() {}
    override suspend fun refreshInlineValues() {}
    override suspend fun refreshDiagnostics() {}
    override suspend fun telemetryEvent(event: Any) {}
    override suspend fun notifyProgress(params: ProgressParams) {}
    override suspend fun logTrace(params: LogTraceParams) {}
}

/**
 * Expects a file path and "line:column", e.g. "2:4". With fewer than two parts the destructuring
 * throws, and a non-number throws on toInt.
 */
fun main(args: Array<String>) {
    val file = File(args[0])
    val (line, column) = args[1].split(":").map { it.toInt() }
    // Daemon threads read both launchers' streams, so they do not keep the JVM running once main
    // returns.
    val threads = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    // One thread for the client's calls and for this code, so that the printed lines keep their order.
    val clientThread = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }.asCoroutineDispatcher()
    // Each pipe joins one side's output to the other's input: the client writes toServer, the
    // server writes toClient.
    val toServer = PipedOutputStream()
    val toClient = PipedOutputStream()
    val wordServer = WordServer()
    val serverLauncher = LSPLauncher.createServerLauncher(wordServer, PipedInputStream(toServer), toClient, threads, null)
    wordServer.client = serverLauncher.remoteProxy
    serverLauncher.startListening()
    // Gives the scope a Job of its own, since CoroutineScope adds one when the context has none.
    val scope = CoroutineScope(clientThread)
    // The server's calls to the client run on clientThread through this adapter.
    val clientLauncher = LSPLauncher.createClientLauncher(LanguageClientAdapter(PrintingClient, scope, clientThread), PipedInputStream(toClient), toServer, threads, null)
    clientLauncher.startListening()
    val server = LanguageServerAdapter(clientLauncher.remoteProxy, scope)

    // Runs on the same single thread as the client's calls. Client calls can run while a server
    // call is awaited only because that wait suspends rather than holding the thread. During
    // initialize the client must answer workspaceFolders on this thread.
    runBlocking(clientThread) {
        val result = server.initialize(InitializeParams())
        // The hover capability is an Either, and setHoverProvider(true) fills its left side, so
        // this prints "hover true".
        println("initialize: ${result.serverInfo.name}, hover ${result.capabilities.hoverProvider.left}")
        server.initialized(InitializedParams())
        val document = TextDocumentItem(file.toURI().toString(), "plaintext", 1, file.readText())
        println("didOpen: ${document.uri}")
        server.textDocumentService.didOpen(DidOpenTextDocumentParams(document))
        // The position is zero-based, as main's arguments are.
        val hover = server.textDocumentService.hover(HoverParams(TextDocumentIdentifier(document.uri), Position(line, column)))
        // Hover contents are an Either whose right side is MarkupContent, which WordServer always
        // sets; a null hover prints "no hover".
        println("hover at $line:$column: " + (hover?.contents?.right?.value ?: "no hover"))
        // LSP expects shutdown before exit.
        println("shutdown: ${server.shutdown()}")
        server.exit()
        println("exit")
    }
}
