package com.selvero.xyxpos.pos.bean.order

/**
 * 订单账单明细项页面状态
 */
data class OrderBillDetailItemUiState(
    /** 明细项标识 */
    val id: String = "",

    /** 原始文案，用于普通文本 */
    val label: String,

    /** 动态文案资源 ID，用于从本地资源读取文字 */
    val labelResId: Int? = null,

    /** 已格式化的金额文本 */
    val amountText: String,

    /** 原始操作文案，用于普通文本 */
    val actionText: String? = null,

    /** 动态操作文案资源 ID，用于从本地资源读取文字 */
    val actionTextResId: Int? = null,

    /** 是否允许编辑 */
    val editable: Boolean = false
)
