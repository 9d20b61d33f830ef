/*
 * Tests of LanguageServerAdapter and its three sub-service adapters, and of the cancellation
 * reports and error wrapping they share, through a plain lsp4j server that records its calls.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeNotebookDocumentParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseNotebookDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenNotebookDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveNotebookDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.MarkupKind
import org.eclipse.lsp4j.NotebookDocument
import org.eclipse.lsp4j.NotebookDocumentChangeEvent
import org.eclipse.lsp4j.NotebookDocumentIdentifier
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.SetTraceParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.VersionedNotebookDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.NotebookDocumentService
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * A plain lsp4j server, the caller's part: it records the name of each call and answers requests
 * with the values below.
 */
class RecordingServer(withNotebook: Boolean = false) : LanguageServer {
    /**
     * Ordered log of notifications as "name argument" strings; tests compare the whole list, so
     * any extra entry breaks their equality checks, while initialize, shutdown, hover and the
     * other requests add nothing here.
     */
    val calls = mutableListOf<String>()
    /**
     * Kept as a field so a test can use assertSame to show the adapter hands back this very object
     * from initialize.
     */
    val initializeResult = InitializeResult(ServerCapabilities())
    val hover = Hover(MarkupContent(MarkupKind.PLAINTEXT, "a hover"))
    /**
     * Called on every hover, so each call gets the future this lambda returns; tests swap it for a
     * failed future or one that never completes.
     */
    var hoverAnswer: () -> CompletableFuture<Hover> = { CompletableFuture.completedFuture(hover) }
    /**
     * When set, text didOpen throws it before recording, so a failing didOpen leaves calls
     * unchanged.
     */
    var didOpenFailure: Exception? = null

    override fun initialize(params: InitializeParams) = CompletableFuture.completedFuture(initializeResult)
    override fun initialized(params: InitializedParams) { calls += "initialized" }
    override fun shutdown(): CompletableFuture<Any> = CompletableFuture.completedFuture("down")
    override fun exit() { calls += "exit" }
    override fun setTrace(params: SetTraceParams) { calls += "setTrace " + params.value }
    override fun cancelProgress(params: WorkDoneProgressCancelParams) { calls += "cancelProgress " + params.token.left }

    /**
     * Only didOpen records anything here; didChange, didClose and didSave do nothing, and hover
     * defers to hoverAnswer.
     */
    private val text = object : TextDocumentService {
        override fun didOpen(params: DidOpenTextDocumentParams) {
            didOpenFailure?.let { throw it }
            calls += "didOpen " + params.textDocument.uri
        }
        override fun didChange(params: DidChangeTextDocumentParams) {}
        override fun didClose(params: DidCloseTextDocumentParams) {}
        override fun didSave(params: DidSaveTextDocumentParams) {}
        override fun hover(params: HoverParams) = hoverAnswer()
        // Answers the left side of the Either: a list with one item labelled "item", which the
        // completion test reads back.
        override fun completion(position: CompletionParams) =
            CompletableFuture.completedFuture(Either.forLeft<MutableList<CompletionItem>, CompletionList>(mutableListOf(CompletionItem("item"))))
        // Answers a one-element list holding a right-side DocumentSymbol, so a test can check the
        // Either side survives the adapter.
        override fun documentSymbol(params: DocumentSymbolParams) =
            CompletableFuture.completedFuture(mutableListOf(Either.forRight<SymbolInformation, DocumentSymbol>(DocumentSymbol())))
    }

    private val workspace = object : WorkspaceService {
        override fun didChangeConfiguration(params: DidChangeConfigurationParams) { calls += "didChangeConfiguration " + params.settings }
        override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) {}
        override fun executeCommand(params: ExecuteCommandParams) = CompletableFuture.completedFuture<Any>("ran " + params.command)
        // Echoes the query as the name of a single WorkspaceSymbol, so a query of "Foo" comes back
        // as a symbol named "Foo".
        override fun symbol(params: WorkspaceSymbolParams) =
            CompletableFuture.completedFuture(Either.forRight<List<SymbolInformation>, List<WorkspaceSymbol>>(listOf(WorkspaceSymbol(params.query, SymbolKind.Class, Either.forRight(WorkspaceSymbolLocation("file:///a"))))))
    }

    /**
     * takeIf turns this into null unless withNotebook is true, so getNotebookDocumentService
     * returns null for a server built with the default.
     */
    private val notebook = object : NotebookDocumentService {
        override fun didOpen(params: DidOpenNotebookDocumentParams) { calls += "didOpen " + params.notebookDocument.uri }
        override fun didChange(params: DidChangeNotebookDocumentParams) { calls += "didChange " + params.notebookDocument.uri }
        override fun didSave(params: DidSaveNotebookDocumentParams) { calls += "didSave " + params.notebookDocument.uri }
        override fun didClose(params: DidCloseNotebookDocumentParams) { calls += "didClose " + params.notebookDocument.uri }
    }.takeIf { withNotebook }

    override fun getTextDocumentService() = text
    override fun getWorkspaceService() = workspace
    override fun getNotebookDocumentService() = notebook
}

/**
 * Drives each adapter method through RecordingServer, then checks the recorded calls, the returned
 * values, the wrapped errors and the cancellation reports.
 */
class ServerAdaptersTest {
    /**
     * Built with a notebook service so notebookDocumentService is non-null in these tests.
     */
    private val server = RecordingServer(withNotebook = true)
    /**
     * Collects every work-done token the adapter passes to the callback given at construction.
     */
    private val cancelled = mutableListOf<Either<String, Int>>()
    /**
     * Requests run in a scope on Dispatchers.Default; the lambda appends each reported token to
     * cancelled.
     */
    private val adapter = LanguageServerAdapter(server, CoroutineScope(Dispatchers.Default), { cancelled += it })
    private val document = TextDocumentIdentifier("file:///a.txt")

    @Test
    fun `lifecycle calls reach the lsp4j server`() = runBlocking {
        // initialize returns the server's own result object, but it is not recorded, so it does
        // not appear in the list checked below.
        assertSame(server.initializeResult, adapter.initialize(InitializeParams()))
        adapter.initialized(InitializedParams())
        adapter.setTrace(SetTraceParams("verbose"))
        adapter.cancelProgress(WorkDoneProgressCancelParams(Either.forLeft("t1")))
        assertEquals("down", adapter.shutdown())
        adapter.exit()
        // Order matches the call order above; initialize and shutdown are absent because
        // RecordingServer does not record them.
        assertEquals(listOf("initialized", "setTrace verbose", "cancelProgress t1", "exit"), server.calls)
        assertNotNull(adapter.notebookDocumentService)
        // A second adapter, made without the cancellation callback and sharing serverScope, wraps
        // a server with no notebook service and so exposes null.
        assertNull(LanguageServerAdapter(RecordingServer(), adapter.serverScope).notebookDocumentService)
    }

    @Test
    fun `text document calls reach the wrapped service's own methods`() = runBlocking {
        val text = adapter.textDocumentService
        text.didOpen(DidOpenTextDocumentParams(TextDocumentItem(document.uri, "plaintext", 1, "some text")))
        // Only didOpen records, so this single entry shows the call went through the wrapped
        // service's didOpen.
        assertEquals(listOf("didOpen file:///a.txt"), server.calls)
        // hover hands back the server's Hover object itself, not a copy.
        assertSame(server.hover, text.hover(HoverParams(document, Position(0, 0))))
        assertEquals("item", text.completion(CompletionParams(document, Position(0, 0))).left.single().label)
        // documentSymbol's result is nullable here, hence the !! before reading the single entry.
        assertTrue(text.documentSymbol(DocumentSymbolParams(document))!!.single().isRight)
    }

    @Test
    fun `workspace calls reach the wrapped service`() = runBlocking {
        val workspace = adapter.workspaceService
        // The settings value is recorded as given, giving "didChangeConfiguration settings".
        workspace.didChangeConfiguration(DidChangeConfigurationParams("settings"))
        assertEquals(listOf("didChangeConfiguration settings"), server.calls)
        // The server answers "ran " plus the command, so "build" comes back as "ran build".
        assertEquals("ran build", workspace.executeCommand(ExecuteCommandParams("build", listOf())))
        assertEquals("Foo", workspace.symbol(WorkspaceSymbolParams("Foo")).right.single().name)
    }

    @Test
    fun `notebook notifications reach the wrapped service`() = runBlocking {
        val notebook = adapter.notebookDocumentService!!
        // Only didChange takes the versioned identifier; every call uses the same URI, so each
        // record ends with it.
        val id = VersionedNotebookDocumentIdentifier(1, "file:///n.ipynb")
        notebook.didOpen(DidOpenNotebookDocumentParams(NotebookDocument("file:///n.ipynb", "jupyter", 1, listOf()), listOf()))
        notebook.didChange(DidChangeNotebookDocumentParams(id, NotebookDocumentChangeEvent()))
        notebook.didSave(DidSaveNotebookDocumentParams(NotebookDocumentIdentifier("file:///n.ipynb")))
        notebook.didClose(DidCloseNotebookDocumentParams(NotebookDocumentIdentifier("file:///n.ipynb"), listOf()))
        assertEquals(listOf("didOpen", "didChange", "didSave", "didClose").map { "$it file:///n.ipynb" }, server.calls)
    }

    @Test
    fun `failures come out wrapped with the call's name`() = runBlocking {
        val error = ResponseError(ResponseErrorCode.InternalError, "boom", null)
        // The failure arrives through the returned future, not by a throw from hover.
        server.hoverAnswer = { CompletableFuture.failedFuture(ResponseErrorException(error)) }
        // The adapter rethrows it as DetailedResponseErrorException, carrying the call's name in
        // its message and the same ResponseError object.
        val detailed = assertFailsWith<DetailedResponseErrorException> { adapter.textDocumentService.hover(HoverParams(document, Position(0, 0))) }
        assertEquals("Error handling [hover]", detailed.message)
        assertSame(error, detailed.responseError)

        val open = DidOpenTextDocumentParams(TextDocumentItem(document.uri, "plaintext", 1, ""))
        // This failure is thrown directly by didOpen, not through a future; it comes out as a
        // CompletionException whose message names didOpen.
        server.didOpenFailure = CompletionException("lost", null)
        assertEquals("Error handling [didOpen]", assertFailsWith<CompletionException> { adapter.textDocumentService.didOpen(open) }.message)
        server.didOpenFailure = IllegalStateException("bad")
        // assertFailsWith accepts any subclass of RuntimeException, so this checks only the
        // message, whose form differs from the one used for the CompletionException above.
        val other = assertFailsWith<RuntimeException> { adapter.textDocumentService.didOpen(open) }
        assertEquals("Error in didOpen", other.message)
    }

    @Test
    fun `cancelling a request cancels its future and reports its work-done token`() = runBlocking {
        // Runs twice, once with the string token "t2" and once with no token; only the first may
        // be reported to cancelled.
        for (token in listOf(Either.forLeft<String, Int>("t2"), null)) {
            val pending = CompletableFuture<Hover>()
            val called = CompletableFuture<Unit>()
            // called completes once the server's hover runs, and pending never completes, so the
            // request stays suspended until it is cancelled.
            server.hoverAnswer = { called.complete(Unit); pending }
            val params = HoverParams(document, Position(0, 0)).apply { workDoneToken = token }
            // Started on the Default dispatcher so the runBlocking thread can block on
            // called.get() without stalling the request.
            val request = adapter.serverScope.async { adapter.textDocumentService.hover(params) }
            // Waits until the request has reached the server; cancelling earlier would end it
            // before pending was handed out, and the isCancelled check would fail.
            called.get()
            request.cancel()
            // The timeout turns a request that never ends after cancel into a test failure instead
            // of a hang.
            withTimeout(5000) { request.join() }
            // Shows that cancelling the coroutine also cancelled the lsp4j future.
            assertTrue(pending.isCancelled)
        }
        // One entry across both runs: the null token was never reported.
        assertEquals(listOf(Either.forLeft<String, Int>("t2")), cancelled)
    }
}
