/*
 * Bridges an lsp4j TextDocumentService to the suspending SuspendingTextDocumentService API. In
 * lsp4j, notifications return void and requests return CompletableFuture results. Every override
 * forwards to the wrapped service through one of two inherited helpers: notify for the five
 * notifications (didOpen, didChange, didClose, didSave, willSave) and get for every request. Each
 * call hands its helper the incoming argument and a CoroutineName equal to the method's name. The
 * adapter keeps no state of its own and imposes no order between calls, so sequences such as
 * didOpen before didChange are left to the caller and the delegate.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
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
import org.eclipse.lsp4j.services.TextDocumentService

/**
 * None of the four constructor arguments is stored as a property here; each is passed in the same
 * order to AbstractSuspendingService. The delegate the method bodies use is therefore the base
 * class member, not the constructor parameter, which member functions cannot see.
 */
internal class TextDocumentServiceAdapter(
    delegate: TextDocumentService,
    scope: CoroutineScope,
    cancellationListener: CancellationListener,
    dispatcher: CoroutineDispatcher,
) : AbstractSuspendingService<TextDocumentService>(
    delegate,
    scope,
    cancellationListener,
    dispatcher,
),
    SuspendingTextDocumentService {
    /**
     * Notification blocks call delegate. explicitly, so the call stays bound to the wrapped
     * service whatever receiver notify gives its block. The override's return type is not written
     * and is inferred from notify's result.
     */
    override suspend fun didOpen(params: DidOpenTextDocumentParams) =
        notify(params, CoroutineName("didOpen")) { delegate.didOpen(params) }

    /**
     * Each CoroutineName literal matches its method's name. Nothing checks this, so a new or
     * renamed override has to keep the two in step by hand.
     */
    override suspend fun didChange(params: DidChangeTextDocumentParams) =
        notify(params, CoroutineName("didChange")) { delegate.didChange(params) }

    override suspend fun didClose(params: DidCloseTextDocumentParams) =
        notify(params, CoroutineName("didClose")) { delegate.didClose(params) }

    override suspend fun didSave(params: DidSaveTextDocumentParams) =
        notify(params, CoroutineName("didSave")) { delegate.didSave(params) }

    /**
     * Request blocks call the method without a delegate. qualifier. Kotlin binds such a call to
     * the innermost implicit receiver, so it reaches the wrapped service only through the receiver
     * that get gives its block. Without that receiver, the call would resolve to this class's own
     * suspending override instead. The argument is named position even though it is a
     * CompletionParams.
     */
    override suspend fun completion(position: CompletionParams): Either<MutableList<CompletionItem>, CompletionList> =
        get(position, CoroutineName("completion")) { completion(position) }

    /**
     * completion and resolveCompletionItem are the only overrides in this class whose results are
     * declared non-null; every other request allows null.
     */
    override suspend fun resolveCompletionItem(unresolved: CompletionItem): CompletionItem =
        get(unresolved, CoroutineName("resolveCompletionItem")) { resolveCompletionItem(unresolved) }

    override suspend fun hover(params: HoverParams): Hover? =
        get(params, CoroutineName("hover")) { hover(params) }

    override suspend fun signatureHelp(params: SignatureHelpParams): SignatureHelp? =
        get(params, CoroutineName("signatureHelp")) { signatureHelp(params) }

    /**
     * declaration, definition, typeDefinition and implementation share one result shape. It holds
     * either plain Locations or LocationLinks, depending on which form the delegate chooses to
     * build.
     */
    override suspend fun declaration(params: DeclarationParams): Either<List<Location>, List<LocationLink>>? =
        get(params, CoroutineName("declaration")) { declaration(params) }

    override suspend fun definition(params: DefinitionParams): Either<List<Location>, List<LocationLink>>? =
        get(params, CoroutineName("definition")) { definition(params) }

    override suspend fun typeDefinition(params: TypeDefinitionParams): Either<List<Location>, List<LocationLink>>? =
        get(params, CoroutineName("typeDefinition")) { typeDefinition(params) }

    override suspend fun implementation(params: ImplementationParams): Either<List<Location>, List<LocationLink>>? =
        get(params, CoroutineName("implementation")) { implementation(params) }

    /**
     * The out projection keeps the list covariant, so a list the delegate typed with a Location
     * subtype still matches this signature.
     */
    override suspend fun references(params: ReferenceParams): MutableList<out Location>? =
        get(params, CoroutineName("references")) { references(params) }

    override suspend fun documentHighlight(params: DocumentHighlightParams): MutableList<out DocumentHighlight>? =
        get(params, CoroutineName("documentHighlight")) { documentHighlight(params) }

    /**
     * Each entry is either a flat SymbolInformation or a hierarchical DocumentSymbol, as the LSP
     * documentSymbol result allows. The two kinds are carried through the same Either without
     * conversion here.
     */
    override suspend fun documentSymbol(
        params: DocumentSymbolParams,
    ): MutableList<out Either<SymbolInformation, DocumentSymbol>>? =
        get(params, CoroutineName("documentSymbol")) { documentSymbol(params) }

    /**
     * The list may mix bare Commands with CodeActions. A CodeAction returned without its edit can
     * be completed later through resolveCodeAction below.
     */
    override suspend fun codeAction(
        params: CodeActionParams,
    ): MutableList<out Either<Command, CodeAction>>? =
        get(params, CoroutineName("codeAction")) { codeAction(params) }

    /**
     * In the resolve requests, the unresolved item itself is passed to get as the params argument;
     * no wrapper object is built. This holds for resolveCompletionItem, resolveCodeAction,
     * resolveCodeLens, documentLinkResolve and resolveInlayHint alike.
     */
    override suspend fun resolveCodeAction(unresolved: CodeAction): CodeAction? =
        get(unresolved, CoroutineName("resolveCodeAction")) { resolveCodeAction(unresolved) }

    override suspend fun codeLens(params: CodeLensParams): MutableList<out CodeLens>? =
        get(params, CoroutineName("codeLens")) { codeLens(params) }

    override suspend fun resolveCodeLens(unresolved: CodeLens): CodeLens? =
        get(unresolved, CoroutineName("resolveCodeLens")) { resolveCodeLens(unresolved) }

    override suspend fun formatting(params: DocumentFormattingParams): MutableList<out TextEdit>? =
        get(params, CoroutineName("formatting")) { formatting(params) }

    override suspend fun rangeFormatting(params: DocumentRangeFormattingParams): MutableList<out TextEdit>? =
        get(params, CoroutineName("rangeFormatting")) { rangeFormatting(params) }

    override suspend fun onTypeFormatting(params: DocumentOnTypeFormattingParams): MutableList<out TextEdit>? =
        get(params, CoroutineName("onTypeFormatting")) { onTypeFormatting(params) }

    /**
     * The WorkspaceEdit can carry edits for several documents, not only the one named in params.
     */
    override suspend fun rename(params: RenameParams): WorkspaceEdit? =
        get(params, CoroutineName("rename")) { rename(params) }

    override suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? =
        get(params, CoroutineName("linkedEditingRange")) { linkedEditingRange(params) }

    /**
     * willSave and willSaveWaitUntil take the same params type but go through different helpers.
     * lsp4j's willSave returns void, so it uses notify, while willSaveWaitUntil returns a future
     * of TextEdits and uses get.
     */
    override suspend fun willSave(params: WillSaveTextDocumentParams) =
        notify(params, CoroutineName("willSave")) { delegate.willSave(params) }

    override suspend fun willSaveWaitUntil(params: WillSaveTextDocumentParams): MutableList<out TextEdit>? =
        get(params, CoroutineName("willSaveWaitUntil")) { willSaveWaitUntil(params) }

    override suspend fun documentLink(params: DocumentLinkParams): MutableList<out DocumentLink>? =
        get(params, CoroutineName("documentLink")) { documentLink(params) }

    /**
     * Although its argument is named params, this is the DocumentLink to be resolved, handled like
     * the other resolve requests above.
     */
    override suspend fun documentLinkResolve(params: DocumentLink): DocumentLink? =
        get(params, CoroutineName("documentLinkResolve")) { documentLinkResolve(params) }

    override suspend fun documentColor(params: DocumentColorParams): MutableList<out ColorInformation>? =
        get(params, CoroutineName("documentColor")) { documentColor(params) }

    override suspend fun colorPresentation(params: ColorPresentationParams): MutableList<out ColorPresentation>? =
        get(params, CoroutineName("colorPresentation")) { colorPresentation(params) }

    override suspend fun foldingRange(params: FoldingRangeRequestParams): MutableList<out FoldingRange>? =
        get(params, CoroutineName("foldingRange")) { foldingRange(params) }

    /**
     * Either3 carries one of the three LSP prepareRename answers: a bare Range, a range with
     * placeholder text, or a flag asking the client to use its default behavior.
     */
    override suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        get(params, CoroutineName("prepareRename")) { prepareRename(params) }

    /**
     * In LSP, typeHierarchySupertypes and typeHierarchySubtypes take an item produced by this
     * prepare request. This adapter forwards each of the three on its own and does not track that
     * link.
     */
    override suspend fun prepareTypeHierarchy(params: TypeHierarchyPrepareParams): MutableList<out TypeHierarchyItem>? =
        get(params, CoroutineName("prepareTypeHierarchy")) { prepareTypeHierarchy(params) }

    override suspend fun typeHierarchySupertypes(params: TypeHierarchySupertypesParams): MutableList<out TypeHierarchyItem>? =
        get(params, CoroutineName("typeHierarchySupertypes")) { typeHierarchySupertypes(params) }

    override suspend fun typeHierarchySubtypes(params: TypeHierarchySubtypesParams): MutableList<out TypeHierarchyItem>? =
        get(params, CoroutineName("typeHierarchySubtypes")) { typeHierarchySubtypes(params) }

    /**
     * The call hierarchy follows the same two-step pattern: items from prepareCallHierarchy are
     * what the incoming- and outgoing-calls params refer to.
     */
    override suspend fun prepareCallHierarchy(params: CallHierarchyPrepareParams): MutableList<out CallHierarchyItem>? =
        get(params, CoroutineName("prepareCallHierarchy")) { prepareCallHierarchy(params) }

    override suspend fun callHierarchyIncomingCalls(params: CallHierarchyIncomingCallsParams): MutableList<out CallHierarchyIncomingCall>? =
        get(params, CoroutineName("callHierarchyIncomingCalls")) { callHierarchyIncomingCalls(params) }

    override suspend fun callHierarchyOutgoingCalls(params: CallHierarchyOutgoingCallsParams): MutableList<out CallHierarchyOutgoingCall>? =
        get(params, CoroutineName("callHierarchyOutgoingCalls")) { callHierarchyOutgoingCalls(params) }

    override suspend fun selectionRange(params: SelectionRangeParams): MutableList<out SelectionRange>? =
        get(params, CoroutineName("selectionRange")) { selectionRange(params) }

    /**
     * semanticTokensFull, semanticTokensFullDelta and semanticTokensRange are three separate
     * requests. Each has its own CoroutineName and goes to its own delegate method.
     */
    override suspend fun semanticTokensFull(params: SemanticTokensParams): SemanticTokens? =
        get(params, CoroutineName("semanticTokensFull")) { semanticTokensFull(params) }

    /**
     * The result is either a complete SemanticTokens or a delta against the earlier result named
     * in params, whichever the delegate returns.
     */
    override suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): Either<SemanticTokens, SemanticTokensDelta>? =
        get(params, CoroutineName("semanticTokensFullDelta")) { semanticTokensFullDelta(params) }

    override suspend fun semanticTokensRange(params: SemanticTokensRangeParams): SemanticTokens? =
        get(params, CoroutineName("semanticTokensRange")) { semanticTokensRange(params) }

    override suspend fun moniker(params: MonikerParams): MutableList<out Moniker>? =
        get(params, CoroutineName("moniker")) { moniker(params) }

    override suspend fun inlayHint(params: InlayHintParams): MutableList<out InlayHint>? =
        get(params, CoroutineName("inlayHint")) { inlayHint(params) }

    override suspend fun resolveInlayHint(unresolved: InlayHint): InlayHint? =
        get(unresolved, CoroutineName("resolveInlayHint")) { resolveInlayHint(unresolved) }

    override suspend fun inlineValue(params: InlineValueParams): MutableList<out InlineValue>? =
        get(params, CoroutineName("inlineValue")) { inlineValue(params) }

    /**
     * This is the pull-model diagnostic request. The DocumentDiagnosticReport comes from the
     * delegate as the value of its future and is returned through get like every other request.
     */
    override suspend fun diagnostic(params: DocumentDiagnosticParams): DocumentDiagnosticReport? =
        get(params, CoroutineName("diagnostic")) { diagnostic(params) }

}
