/*
 * Re-projects backend order facts for one order by passing an already-fetched remote JSON object
 * to the locked refresh. The payload is serialized back to a string, page notification is on, and
 * no deferred approval detail is attached.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

internal class RefreshBackendOrderFactsAction(
    private val database: CoreRoomDatabase,
    private val orderId: Long,
    private val remote: JSONObject,
    private val authority: GoodsInventoryWriteAuthority,
    private val recoverySource: BackendOrderRecoverySource
) {
    /**
     * The four unnamed booleans are matched to the callee's parameters by position, so reordering
     * them would silently change what each flag means.
     */
    suspend operator fun invoke(): BackendOrderProjectionResult {
        return OrderApproveQueueManager.fetchAndSaveOrderDetailLocked(
            database = database,
            orderId = orderId,
            pushedContent = remote.toJSONString(),
            notifyPageAfterCommit = true,
            writeAuthority = authority,
            false,
            true,
            false,
            true,
            recoverySource = recoverySource,
            deferredApprovalDetailId = null
        )
    }
}
