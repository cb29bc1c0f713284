/*
 * Reads the stored inventory entity for a target and its spec id, returning any failure as a
 * Result instead of throwing.
 */
package com.selvero.xyxpos.pos.goods

import com.selvero.xyxpos.core.data.goods.GoodsInventoryEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState

internal class GoodsInventoryEntityLoader(
    private val targetType: GoodsInventoryTargetType,
    private val targetId: Long,
    private val target: GoodsManageCardUiState
) {
    fun invoke(): Result<GoodsInventoryEntity?> {
        // A successful null value is separate from a failure, so callers must check both the
        // Result and its content.
        return runCatching {
            GoodsInventoryManager.loadEntity(
                targetType = targetType,
                targetId = targetId,
                specId = target.specId
            )
        }
    }
}
