/*
 * Display strings for one dish row: name, quantity, price and detail lines.
 */
package com.selvero.xyxpos.pos.bean.order

data class OrderApproveDishUiState(
    val name: String,
    val quantityText: String,
    val priceText: String,
    val detailLines: List<String> = emptyList()
)
