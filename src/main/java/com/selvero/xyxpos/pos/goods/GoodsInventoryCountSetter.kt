/*
 * Turns one inventory edit from a goods manage card into a single GoodsInventoryManager.setCount
 * call, taking the spec id and spec name from the card.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import java.math.BigDecimal

internal class GoodsInventoryCountSetter(
    private val targetType: GoodsInventoryTargetType,
    private val targetId: Long,
    private val count: BigDecimal,
    private val target: GoodsManageCardUiState,
    private val mode: String?,
    private val daily: BigDecimal,
    private val remain: BigDecimal
) {
    fun invoke() {
        // A target counts as a spec only when specId is above 0; negative daily or remain values
        // become null while zero is kept, so daily -1 sends dailyLimit null and daily 0 sends 0.
        GoodsInventoryManager.setCount(
            targetType = targetType,
            targetId = targetId,
            count = count,
            specId = target.specId,
            isSpec = target.specId > 0L,
            specName = target.title,
            mode = mode,
            dailyLimit = daily.takeIf { it >= BigDecimal.ZERO },
            remainToday = remain.takeIf { it >= BigDecimal.ZERO }
        )
    }
}
