/*
 * The suspending counterpart of lsp4j's NotebookDocumentService: its four notebook lifecycle
 * notifications as suspend functions. NotebookDocumentServiceAdapter implements it over a blocking
 * lsp4j service.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.DidChangeNotebookDocumentParams
import org.eclipse.lsp4j.DidCloseNotebookDocumentParams
import org.eclipse.lsp4j.DidOpenNotebookDocumentParams
import org.eclipse.lsp4j.DidSaveNotebookDocumentParams

/**
 * Notebook document notifications; each returns once the server has been told.
 */
interface SuspendingNotebookDocumentService {
    suspend fun didOpen(params: DidOpenNotebookDocumentParams)
    suspend fun didChange(params: DidChangeNotebookDocumentParams)
    suspend fun didSave(params: DidSaveNotebookDocumentParams)
    suspend fun didClose(params: DidCloseNotebookDocumentParams)
}
