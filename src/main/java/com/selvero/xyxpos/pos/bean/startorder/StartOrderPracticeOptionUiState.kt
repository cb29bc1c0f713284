package com.selvero.xyxpos.pos.bean.startorder

import java.math.BigDecimal

/**
 * 商品做法选项 UI 状态。
 */
data class StartOrderPracticeOptionUiState(
    val id: Long,
    val categoryId: Long,
    val categoryName: String,
    val name: String,
    val priceType: String,
    val price: BigDecimal,
    val priceText: String,
    val enabled: Boolean = true,
    val createBy: String? = null,
    val createTime: String? = null,
    val updateBy: String? = null,
    val updateTime: String? = null
)
