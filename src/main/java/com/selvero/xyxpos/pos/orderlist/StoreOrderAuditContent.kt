/*
 * Audit text with an optional resource id and its arguments.
 */
package com.selvero.xyxpos.pos.orderlist

internal data class StoreOrderAuditContent(
    val text: String,
    val resId: Int? = null,
    val arguments: List<String> = emptyList(),
)
