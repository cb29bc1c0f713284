/*
 * Names each order operation dialog; OrderOperationDialogUiState pairs one with an amount.
 */
package com.selvero.xyxpos.pos.bean.order

/**
 * 订单操作弹窗类型。
 */
enum class OrderOperationDialogType {
    REPRINT,
    RUSH,
    CHANGE
}
