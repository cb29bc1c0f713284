/*
 * Carries an inventory update for one id in a department; the count may be omitted.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

data class GoodsInventoryUpdateRequest(
    val deptId: Long,
    val id: Long,
    val type: GoodsInventoryUpdateType,
    val stockStrategy: GoodsInventoryStockStrategy,
    val count: BigDecimal? = null
)
