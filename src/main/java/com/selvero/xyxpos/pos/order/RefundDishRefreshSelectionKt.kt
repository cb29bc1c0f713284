@file:JvmName("RefundDishRefreshSelectionKt")

package com.selvero.xyxpos.pos.order

/**
 * 退菜弹窗打开或刷新后的列表为空时保留当前选择。
 */
internal fun preserveRefundDishSelection(
    dialogOpen: Boolean,
    refreshedListEmpty: Boolean,
): Boolean = dialogOpen || refreshedListEmpty
