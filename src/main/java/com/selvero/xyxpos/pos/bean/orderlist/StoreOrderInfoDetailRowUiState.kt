/*
 * One label and value row of order info, with an optional label resource id.
 */
package com.selvero.xyxpos.pos.bean.orderlist

data class StoreOrderInfoDetailRowUiState(
    val label: String,
    val value: String,
    val labelResId: Int? = null
)
