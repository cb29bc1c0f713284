package com.selvero.xyxpos.pos.bean.order

import java.math.BigDecimal

/**
 * 订单操作弹窗状态，包含操作类型和金额。
 */
data class OrderOperationDialogUiState(
    val type: OrderOperationDialogType,
    val changeAmount: BigDecimal = BigDecimal.ZERO
)
