/*
 * Wraps GoodsInventoryCountSetter so the blocking inventory write runs on Dispatchers.IO instead
 * of the caller's dispatcher.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GoodsInventoryCountSetTask(
    private val targetType: GoodsInventoryTargetType,
    private val targetId: Long,
    private val count: BigDecimal,
    private val target: GoodsManageCardUiState,
    private val mode: String?,
    private val daily: BigDecimal,
    private val remain: BigDecimal
) {
    suspend fun invoke() {
        // withContext suspends until the write finishes and rethrows any exception from it, so the
        // runCatching in GoodsInventoryConfirmAction sees failures; a new setter is built from the
        // same fields on each call.
        withContext(Dispatchers.IO) {
            GoodsInventoryCountSetter(
                targetType = targetType,
                targetId = targetId,
                count = count,
                target = target,
                mode = mode,
                daily = daily,
                remain = remain
            ).invoke()
        }
    }
}
