package com.selvero.xyxpos.pos.bean.startorder

import java.math.BigDecimal

/**
 * @description: 启动点单商品规格选项状态
 */
data class StartOrderSpecificationOptionUiState(
    val id: Long,
    val specificationId: Long,
    val name: String,
    val price: BigDecimal,
    val priceText: String,
    val inventoryCount: BigDecimal = BigDecimal.ONE.negate(),
    val discountStatus: Boolean = false,
    val discountRate: Int? = null
)
