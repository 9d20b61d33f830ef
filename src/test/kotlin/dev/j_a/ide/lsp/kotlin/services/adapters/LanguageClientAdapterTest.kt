/*
 * Tests of LanguageClientAdapter: lsp4j calls reach a suspending client, and calls on its default
 * dispatcher run one at a time except registration and progress.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageClient
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LanguageClientAdapterTest {
    /**
     * SupervisorJob keeps one failed call from cancelling the others; the scope is cancelled after
     * each test.
     */
    private val scope = CoroutineScope(SupervisorJob())
    /**
     * Written from the adapter's threads and read from the test thread.
     */
    private val events: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Opened when showMessage starts; release then holds showMessage until the test counts it
     * down.
     */
    private val showing = CountDownLatch(1)
    private val release = CountDownLatch(1)
    private val logged = CountDownLatch(1)
    private val progressed = CountDownLatch(1)

    /**
     * The caller's client: showMessage holds its thread until released, the rest record their call.
     */
    private val client = object : SuspendingLanguageClient {
        // Reports the edit as applied only when its label is "ok", so the assertion shows the
        // params reached the client.
        override suspend fun applyEdit(params: ApplyWorkspaceEditParams) = ApplyWorkspaceEditResponse(params.label == "ok")
        override suspend fun showMessageRequest(requestParams: ShowMessageRequestParams) = MessageActionItem(requestParams.message)
        override suspend fun showDocument(params: ShowDocumentParams) = ShowDocumentResult(true)
        override suspend fun workspaceFolders() = listOf(WorkspaceFolder("file:///w", "w"))
        override suspend fun configuration(configurationParams: ConfigurationParams) = listOf<Any?>()
        override suspend fun registerCapability(params: RegistrationParams) { events += "registerCapability" }
        override suspend fun unregisterCapability(params: UnregistrationParams) {}
        override suspend fun createProgress(params: WorkDoneProgressCreateParams) { events += "createProgress" }
        override suspend fun refreshSemanticTokens() {}
        override suspend fun refreshCodeLenses() {}
        override suspend fun refreshInlayHints() {}
        override suspend fun refreshInlineValues() {}
        override suspend fun refreshDiagnostics() {}
        override suspend fun telemetryEvent(event: Any) {}
        override suspend fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) {}
        // Blocks its thread rather than suspending, and records only after release. Work queued
        // behind it therefore cannot start until then.
        override suspend fun showMessage(messageParams: MessageParams) {
            showing.countDown()
            release.await()
            events += "showMessage " + messageParams.message
        }
        override suspend fun notifyProgress(params: ProgressParams) { events += "notifyProgress"; progressed.countDown() }
        override suspend fun logMessage(message: MessageParams) { events += "logMessage " + message.message; logged.countDown() }
        override suspend fun logTrace(params: LogTraceParams) {}
    }
    /**
     * Uses the adapter's default dispatcher, the one these tests are about.
     */
    private val adapter = LanguageClientAdapter(client, scope)

    @AfterTest
    fun cancelScope() = scope.cancel()

    /**
     * logMessage is a notification and returns before the client runs. The test waits on logged
     * before reading events.
     */
    @Test
    fun `lsp4j calls reach the suspending client and complete with its values`() {
        assertEquals("w", adapter.workspaceFolders().get(5, TimeUnit.SECONDS).single().name)
        assertTrue(adapter.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(), "ok")).get(5, TimeUnit.SECONDS).isApplied)
        adapter.logMessage(MessageParams(MessageType.Info, "hello"))
        assertTrue(logged.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("logMessage hello"), events)
    }

    /**
     * showMessage "first" blocks, and logMessage "second" queues behind it. Meanwhile
     * registration, createProgress and notifyProgress still finish, so events holds just those
     * three. After release, showMessage records, then logMessage, as the last two entries.
     */
    @Test
    fun `calls run one at a time but registration and progress do not wait`() {
        adapter.showMessage(MessageParams(MessageType.Info, "first"))
        assertTrue(showing.await(5, TimeUnit.SECONDS))
        adapter.logMessage(MessageParams(MessageType.Log, "second"))
        adapter.registerCapability(RegistrationParams(listOf())).get(5, TimeUnit.SECONDS)
        adapter.createProgress(WorkDoneProgressCreateParams(Either.forLeft("p"))).get(5, TimeUnit.SECONDS)
        adapter.notifyProgress(ProgressParams(Either.forLeft("p"), Either.forRight("50%")))
        assertTrue(progressed.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("registerCapability", "createProgress", "notifyProgress"), events.toList())
        release.countDown()
        assertTrue(logged.await(5, TimeUnit.SECONDS))
        assertEquals(listOf("showMessage first", "logMessage second"), events.drop(3))
    }
}
