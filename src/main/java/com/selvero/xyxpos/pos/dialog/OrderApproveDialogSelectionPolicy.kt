/*
 * Chooses which detail id the approve dialog shows from the visible ids. Both later functions go
 * through resolveRequestedOrNext, which keeps a visible request and otherwise falls back as
 * described below.
 */
package com.selvero.xyxpos.pos.dialog

object OrderApproveDialogSelectionPolicy {
    fun resolveRequestedOrNext(
        requestedDetailId: Long?,
        visibleDetailIds: List<Long>,
        singleBatchOnly: Boolean = false
    ): Long? {
        // No request means no selection, even when ids are visible.
        if (requestedDetailId == null) {
            return null
        }
        val visibleRequestedId = requestedDetailId.takeIf { it in visibleDetailIds }
        if (visibleRequestedId != null) {
            return visibleRequestedId
        }
        // A requested id that is no longer visible falls back to the first visible one,
        // unless selection is restricted to a single batch.
        if (singleBatchOnly) {
            return null
        }
        return visibleDetailIds.firstOrNull()
    }

    fun resolveAutoOpen(
        currentDetailId: Long?,
        incomingDetailId: Long,
        visibleDetailIds: List<Long>
    ): Long? {
        // An existing selection always wins. Otherwise an incoming 5 with visible [3, 7] yields 3,
        // and an empty list yields null.
        return currentDetailId ?: resolveRequestedOrNext(incomingDetailId, visibleDetailIds)
    }

    fun resolveAfterLoad(
        loaded: Boolean,
        currentDetailId: Long?,
        visibleDetailIds: List<Long>,
        singleBatchOnly: Boolean = false
    ): Long? {
        if (!loaded) {
            // Until loading succeeds, the current id is kept even if it is not visible.
            return currentDetailId
        }
        return resolveRequestedOrNext(currentDetailId, visibleDetailIds, singleBatchOnly)
    }
}
