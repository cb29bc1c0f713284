/*
 * Signals that a requested quantity exceeds the available stock, and names the target in its
 * message.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

class GoodsInventoryInsufficientException(
    val targetType: String,
    val targetId: Long,
    val requested: BigDecimal,
    val available: BigDecimal,
    targetName: String
) : IllegalStateException("库存不足：$targetName")
