/*
 * Turns a failed return-dish operation into user-facing text. Checks run in priority order: no
 * failure, a pending local change, an HTTP timeout, then a walk down the cause chain for a
 * business error with server text or a connection failure. Last come the failure's own request
 * text or a generic save-failed message.
 */
@file:JvmName("ReturnDishFailureMessageKt")

package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.pendingLocalMutationOrNull
import com.selvero.xyxpos.core.network.CoreApiBusinessException
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.isHttpRequestTimeout
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.pos.R

import java.util.Collections
import java.util.IdentityHashMap

internal fun returnDishFailureMessage(failure: Throwable?): CoreText {
    if (failure == null) {
        return CoreText.resource(R.string.pos_return_unavailable)
    }

    failure.pendingLocalMutationOrNull()?.let {
        return CoreText.resource(it.messageResId)
    }
    if (failure.isHttpRequestTimeout()) {
        return CoreText.resource(CoreBaseR.string.core_base_request_timeout)
    }

    var current: Throwable? = failure
    // The identity set stops the walk if a cause chain loops back on itself, e.g. A caused by B
    // caused by A.
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    while (current != null && visited.add(current)) {
        val businessException = when (current) {
            is CoreApiBusinessException -> current
            is CoreNetworkException -> current.takeIf { it.errorType == CoreNetworkErrorType.BUSINESS }
            else -> null
        }
        if (businessException != null) {
            val requestFailureText = businessException.requestFailureTextOrNull()
            if (requestFailureText != null) {
                return CoreText.resource(R.string.pos_return_failed_reason, requestFailureText)
            }
        }

        // The walk goes from outer to inner causes, so a connection failure wins only if no
        // earlier link carried business text.
        if (current is CoreNetworkException && current.errorType == CoreNetworkErrorType.CONNECT) {
            return CoreText.resource(CoreBaseR.string.core_base_network_connection_failed)
        }

        current = current.cause
    }

    return failure.requestFailureTextOrNull()
        ?: CoreText.resource(R.string.pos_return_save_failed)
}
