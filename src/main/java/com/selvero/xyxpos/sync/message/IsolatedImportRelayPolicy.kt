/*
 * Decides, by message type and the failure's causes, whether a business message should still be
 * relayed after its import failed because records were isolated.
 */
package com.selvero.xyxpos.sync.message

import com.selvero.xyxpos.core.data.order.PendingLocalMutationException
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.pendingLocalMutationOrNull
import com.selvero.xyxpos.core.data.sync.SyncIsolatedRecordsException

internal fun shouldRelayAfterIsolatedImportFailure(
    type: BusinessMessageType,
    failure: Throwable,
): Boolean {
    // Any failure other than SyncIsolatedRecordsException means no relay.
    val isolation = failure as? SyncIsolatedRecordsException ?: return false
    return when (type) {
        BusinessMessageType.INVENTORY_CHANGED,
        BusinessMessageType.GOODS_CHANGED -> true
        // Table status relays only when the isolation has no cause or suppressed exceptions, or
        // when each one has a pending local mutation in its chain.
        BusinessMessageType.TABLE_STATUS_CHANGED -> {
            val causes = listOfNotNull(isolation.cause) + isolation.suppressed
            causes.isEmpty() ||
                causes.all { pendingLocalMutationOrNull(it) != null }
        }
        else -> false
    }
}

/** The pending local mutation in [failure]'s cause chain, or null when there is none. */
private fun pendingLocalMutationOrNull(failure: Throwable): PendingLocalMutationException? =
    generateSequence(failure) { it.cause }
        .firstOrNull { it is PendingLocalMutationException } as PendingLocalMutationException?
