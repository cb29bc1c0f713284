package com.selvero.xyxpos.pos.bean.order

/**
 * 套餐子菜品展示状态，包含名称和数量。
 */
data class OrderPackageChildUiState(
    val name: String,
    val quantity: Int
)
