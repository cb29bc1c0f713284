/*
 * Submits enable or disable changes for practices to GoodsStatusSyncManager as PRACTICE status
 * items, either one id or a batch, and logs the outcome under the GoodsInv tag. Each path sends
 * its own source string with the submission. In both paths, requireComplete on the result gives
 * the collection of ids that is checked or counted.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsStatusSyncManager
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType
import com.selvero.xyxpos.core.log.CoreLogger

object GoodsPracticeStatusUpdater {
    private const val TAG = "GoodsInv"

    /**
     * Returns true only when the submitted id appears in the collection returned by
     * requireComplete. Unlike updateAll, the id is submitted without any check for a positive
     * value.
     */
    suspend fun update(id: Long, enabled: Boolean): Boolean {
        val result =
            GoodsStatusSyncManager.submitLocalChanges(
                listOf(
                    GoodsStatusChangedItem(
                        GoodsStatusTargetType.PRACTICE,
                        id,
                        enabled,
                    ),
                ),
                "goods_manage_practice_status",
            )
        val success = id in result.requireComplete()
        CoreLogger.i(
            tag = TAG,
            message = "做法状态提交完成 id=$id enabled=$enabled success=$success",
        )
        return success
    }

    suspend fun updateAll(ids: Collection<Long>, enabled: Boolean) {
        // Non-positive ids and duplicates are dropped before submitting. For example, [3, 0, 3,
        // -1, 5] becomes [3, 5], which is logged as requested=2. If no ids remain, nothing is
        // submitted or logged.
        val normalizedPracticeIds = ids.filter { it > 0L }.distinct()
        if (normalizedPracticeIds.isEmpty()) {
            return
        }
        val result =
            GoodsStatusSyncManager.submitLocalChanges(
                normalizedPracticeIds.map { practiceId ->
                    GoodsStatusChangedItem(
                        GoodsStatusTargetType.PRACTICE,
                        practiceId,
                        enabled,
                    )
                },
                "goods_manage_practice_status_batch",
            ).requireComplete()
        // The success count is the size of the completed collection, which can be smaller than
        // requested. Callers get no return value, so this log is the only record of a partial
        // result.
        CoreLogger.i(
            tag = TAG,
            message = "做法状态批量提交完成 enabled=$enabled requested=${normalizedPracticeIds.size} success=${result.size}",
        )
    }
}
