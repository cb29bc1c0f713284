package com.selvero.xyxpos.pos.dialog

/**
 * 订单数字键盘按键的状态：显示文字、是否为功能键以及点击回调。
 */
internal data class OrderNumericKeyUiState(
    val label: String,
    val isAction: Boolean = false,
    val onClick: () -> Unit
)
