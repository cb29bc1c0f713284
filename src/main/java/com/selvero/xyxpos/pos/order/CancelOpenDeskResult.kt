/*
 * Cancels the open desk on the IO dispatcher and returns whether the desk counts as released: true
 * with no desk id, true when the cancel succeeds, and otherwise the result of an emptiness check
 * on a freshly loaded desk snapshot.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.util.DeskInfoUtil
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.data.shop.ShopDataScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cancelOpenDeskResult(
    currentDeskId: Long?,
    cancelReason: String,
    currentOrderId: MutableState<Long?>
): Boolean = withContext(Dispatchers.IO) {
    // With no desk id there is nothing to cancel, so the caller gets success.
    if (currentDeskId == null) {
        return@withContext true
    }
    if (OrderUtil.cancelOpenDesk(currentDeskId, cancelReason)) {
        return@withContext true
    }
    // Cancelling failed: check whether the desk has nonetheless ended up empty
    val snapshot = DeskInfoUtil.loadDeskRuntimeSnapshot(currentDeskId)
    // The snapshot's shop scope is checked before its desk status and active record are trusted
    // below.
    ShopDataScope.requireUnchanged(snapshot.scope)
    OpenDeskSyncRefreshPolicy.isConfirmedEmpty(
        currentDeskId,
        currentOrderId.value,
        snapshot.desk?.useStatus,
        snapshot.activeRecord != null
    )
}
