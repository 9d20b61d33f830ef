/*
 * A ResponseErrorException that names the call it came from, as notifyServer builds it.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import org.eclipse.lsp4j.jsonrpc.ResponseErrorException

/**
 * Keeps the cause's response error, so lsp4j answers the same error code and data, with a message
 * naming the call.
 */
class DetailedResponseErrorException(
    override val message: String,
    override val cause: ResponseErrorException,
) : ResponseErrorException(cause.responseError)
