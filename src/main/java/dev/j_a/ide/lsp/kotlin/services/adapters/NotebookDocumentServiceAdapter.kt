/*
 * Forwards the four notebook lifecycle notifications from the suspending notebook interface to a
 * blocking lsp4j NotebookDocumentService. Each goes through the inherited notify with a
 * CoroutineName that matches the method. The class holds no state of its own; delegate, scope,
 * listener and dispatcher are all passed to the base class.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingNotebookDocumentService

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope

import org.eclipse.lsp4j.DidChangeNotebookDocumentParams
import org.eclipse.lsp4j.DidCloseNotebookDocumentParams
import org.eclipse.lsp4j.DidOpenNotebookDocumentParams
import org.eclipse.lsp4j.DidSaveNotebookDocumentParams
import org.eclipse.lsp4j.services.NotebookDocumentService

/**
 * There are no defaults here; LanguageServerAdapter passes its own scope, listener and dispatcher
 * when it creates one.
 */
class NotebookDocumentServiceAdapter(delegate: NotebookDocumentService, scope: CoroutineScope, cancellationListener: CancellationListener, dispatcher: CoroutineDispatcher) :
        AbstractSuspendingService<NotebookDocumentService>(delegate, scope, cancellationListener, dispatcher), SuspendingNotebookDocumentService {

    /**
     * The params are handed to notify as well as the delegate, so the name "didOpen" labels this
     * call.
     */
    override suspend fun didOpen(params: DidOpenNotebookDocumentParams) = notify(params, CoroutineName("didOpen")) { delegate.didOpen(params) }

    override suspend fun didChange(params: DidChangeNotebookDocumentParams) = notify(params, CoroutineName("didChange")) { delegate.didChange(params) }

    override suspend fun didSave(params: DidSaveNotebookDocumentParams) = notify(params, CoroutineName("didSave")) { delegate.didSave(params) }

    override suspend fun didClose(params: DidCloseNotebookDocumentParams) = notify(params, CoroutineName("didClose")) { delegate.didClose(params) }
}
