/*
 * One specification choice with its price as a BigDecimal and as text. The cover URL and stock
 * count may be null, and soldOut defaults to false.
 */
package com.selvero.xyxpos.selforder.bean

import java.math.BigDecimal

data class SelfProductSpecificationOptionUiState(
    val id: Long,
    val specificationId: Long,
    val name: String,
    val price: BigDecimal,
    val priceText: String,
    val coverUrl: String? = null,
    val soldOut: Boolean = false,
    val stockCount: Int? = null
)
