/*
 * The suspending counterpart of lsp4j's TextDocumentService: the same text document notifications
 * and requests, with suspend functions in place of void methods and CompletableFuture results.
 * TextDocumentServiceAdapter implements it over a blocking lsp4j service.
 */
package dev.j_a.ide.lsp.kotlin.services

import org.eclipse.lsp4j.CallHierarchyIncomingCall
import org.eclipse.lsp4j.CallHierarchyIncomingCallsParams
import org.eclipse.lsp4j.CallHierarchyItem
import org.eclipse.lsp4j.CallHierarchyOutgoingCall
import org.eclipse.lsp4j.CallHierarchyOutgoingCallsParams
import org.eclipse.lsp4j.CallHierarchyPrepareParams
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.ColorInformation
import org.eclipse.lsp4j.ColorPresentation
import org.eclipse.lsp4j.ColorPresentationParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.DeclarationParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentColorParams
import org.eclipse.lsp4j.DocumentDiagnosticParams
import org.eclipse.lsp4j.DocumentDiagnosticReport
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentLink
import org.eclipse.lsp4j.DocumentLinkParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.FoldingRange
import org.eclipse.lsp4j.FoldingRangeRequestParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.InlineValue
import org.eclipse.lsp4j.InlineValueParams
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.LinkedEditingRanges
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.Moniker
import org.eclipse.lsp4j.MonikerParams
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.SemanticTokensRangeParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.TypeHierarchyItem
import org.eclipse.lsp4j.TypeHierarchyPrepareParams
import org.eclipse.lsp4j.TypeHierarchySubtypesParams
import org.eclipse.lsp4j.TypeHierarchySupertypesParams
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3

/**
 * Text document notifications and requests of the Language Server Protocol, as suspend functions.
 * A request's result is what the lsp4j future would complete with; null where LSP allows no result.
 */
interface SuspendingTextDocumentService {
    /**
     * Notifications: they return once the server has been told.
     */
    suspend fun didOpen(params: DidOpenTextDocumentParams)
    /**
     * LSP sends this only for a document already opened with didOpen. The params carry the
     * document's new version and a list of content changes, applied in list order. Depending on
     * the sync kind the server announced, each change is either the full text or a range edit.
     * Skipping or reordering calls leaves the server with text that no longer matches the
     * client's.
     */
    suspend fun didChange(params: DidChangeTextDocumentParams)
    /**
     * After this call the client owns the document's content again. A server that keeps text per
     * URI, as didOpen stores it, should drop that copy. A later request on the URI then refers to
     * the file on disk. A didChange for the URI is not allowed until another didOpen.
     */
    suspend fun didClose(params: DidCloseTextDocumentParams)
    /**
     * Comes after the client has saved. The params hold the full text only when the server's save
     * options asked for it, so the text may be null. It changes no content the server tracks;
     * edits reach the server through didChange.
     */
    suspend fun didSave(params: DidSaveTextDocumentParams)
    /**
     * Comes before the save, with the reason for saving. The server cannot change the document
     * through this notification. To hand back edits that are applied before the save, the client
     * calls the willSaveWaitUntil request below instead.
     */
    suspend fun willSave(params: WillSaveTextDocumentParams)

    /**
     * Requests: each returns the server's answer.
     */
    suspend fun completion(position: CompletionParams): Either<MutableList<CompletionItem>, CompletionList>
    /**
     * Takes an item from an earlier completion answer and returns it with fields the server left
     * out at first, such as documentation or detail. Unlike the other resolve calls here, the
     * result is not nullable, so an implementation must return an item, possibly the one it was
     * given.
     */
    suspend fun resolveCompletionItem(unresolved: CompletionItem): CompletionItem
    /**
     * Null means there is nothing to show at the position. In the example, WordServer answers null
     * when the position is on no word, and main prints "no hover" for it.
     */
    suspend fun hover(params: HoverParams): Hover?
    suspend fun signatureHelp(params: SignatureHelpParams): SignatureHelp?
    suspend fun declaration(params: DeclarationParams): Either<List<Location>, List<LocationLink>>?
    suspend fun definition(params: DefinitionParams): Either<List<Location>, List<LocationLink>>?
    suspend fun typeDefinition(params: TypeDefinitionParams): Either<List<Location>, List<LocationLink>>?
    suspend fun implementation(params: ImplementationParams): Either<List<Location>, List<LocationLink>>?
    suspend fun references(params: ReferenceParams): MutableList<out Location>?
    suspend fun documentHighlight(params: DocumentHighlightParams): MutableList<out DocumentHighlight>?
    suspend fun documentSymbol(params: DocumentSymbolParams): MutableList<out Either<SymbolInformation, DocumentSymbol>>?
    suspend fun codeAction(params: CodeActionParams): MutableList<out Either<Command, CodeAction>>?
    suspend fun resolveCodeAction(unresolved: CodeAction): CodeAction?
    suspend fun codeLens(params: CodeLensParams): MutableList<out CodeLens>?
    suspend fun resolveCodeLens(unresolved: CodeLens): CodeLens?
    suspend fun formatting(params: DocumentFormattingParams): MutableList<out TextEdit>?
    suspend fun rangeFormatting(params: DocumentRangeFormattingParams): MutableList<out TextEdit>?
    suspend fun onTypeFormatting(params: DocumentOnTypeFormattingParams): MutableList<out TextEdit>?
    suspend fun rename(params: RenameParams): WorkspaceEdit?
    suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges?
    suspend fun willSaveWaitUntil(params: WillSaveTextDocumentParams): MutableList<out TextEdit>?
    suspend fun documentLink(params: DocumentLinkParams): MutableList<out DocumentLink>?
    suspend fun documentLinkResolve(params: DocumentLink): DocumentLink?
    suspend fun documentColor(params: DocumentColorParams): MutableList<out ColorInformation>?
    suspend fun colorPresentation(params: ColorPresentationParams): MutableList<out ColorPresentation>?
    suspend fun foldingRange(params: FoldingRangeRequestParams): MutableList<out FoldingRange>?
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?
    suspend fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams): MutableList<out TypeHierarchyItem>?
    suspend fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams): MutableList<out TypeHierarchyItem>?
    suspend fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams): MutableList<out TypeHierarchyItem>?
    suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): MutableList<out CallHierarchyItem>?
    suspend fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams): MutableList<out CallHierarchyIncomingCall>?
    suspend fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams): MutableList<out CallHierarchyOutgoingCall>?
    suspend fun selectionRange(params: SelectionRangeParams): MutableList<out SelectionRange>?
    suspend fun semanticTokensFull(params: SemanticTokensParams): SemanticTokens?
    suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): Either<SemanticTokens, SemanticTokensDelta>?
    suspend fun semanticTokensRange(params: SemanticTokensRangeParams): SemanticTokens?
    suspend fun moniker(params: MonikerParams): MutableList<out Moniker>?
    suspend fun inlayHint(params: InlayHintParams): MutableList<out InlayHint>?
    suspend fun resolveInlayHint(unresolved: InlayHint): InlayHint?
    suspend fun inlineValue(params: InlineValueParams): MutableList<out InlineValue>?
    suspend fun diagnostic(params: DocumentDiagnosticParams): DocumentDiagnosticReport?
}
