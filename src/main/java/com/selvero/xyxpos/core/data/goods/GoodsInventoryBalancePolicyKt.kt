@file:JvmName("GoodsInventoryBalancePolicyKt")

package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/** 用库存事实字段得到已扣减数量，count 为空时按不限量处理。 */
fun GoodsInventoryEntity.snapshotDeductCount(): BigDecimal? = GoodsInventoryBalancePolicy.deductionForSnapshot(
    setCount = count ?: GoodsInventoryQuantity.UNLIMITED,
    mode = inventoryMode,
    deductCount = deductCount,
    remainToday = remainToday
)
