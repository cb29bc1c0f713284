/*
 * Holds one order-log row: ready display texts, plus optional resource ids and argument lists that
 * default to empty strings, nulls or empty lists.
 */
package com.selvero.xyxpos.pos.bean.orderlist

data class StoreOrderLogUiState(
    val timeText: String,
    val operatorText: String,
    val contentText: String,
    val eventKey: String = "",
    val operatorResId: Int? = null,
    val operatorSourceResId: Int? = null,
    val actionText: String = "",
    val actionResId: Int? = null,
    val contentResId: Int? = null,
    val contentArguments: List<String> = emptyList(),
    val contentArgumentResIds: List<Int?> = emptyList()
)
