/*
 * One item inside a package, with its goods id, quantity and price; stock, stall and relation
 * details are optional and default to null.
 */
package com.selvero.xyxpos.selforder.bean

import java.math.BigDecimal

data class SelfPackageContentUiState(
    val goodsId: Long,
    val name: String,
    val count: Int,
    val price: BigDecimal,
    val coverUrl: String? = null,
    val stallId: Long? = null,
    val soldOut: Boolean = false,
    val stockCount: Int? = null,
    val relationId: Long? = null
)
