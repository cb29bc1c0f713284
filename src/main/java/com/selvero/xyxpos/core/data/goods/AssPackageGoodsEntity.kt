/*
 * Immutable record placing a goodsId inside a packageId, with a nullable quantity.
 */
package com.selvero.xyxpos.core.data.goods

import java.math.BigDecimal

/**
 * When omitted, id becomes 0, and price, goodsName and stallId become null.
 */
data class AssPackageGoodsEntity(
    val id: Long = 0,
    val deptId: Long,
    val packageId: Long?,
    val goodsId: Long?,
    val quantity: Int?,
    val price: BigDecimal? = null,
    val goodsName: String? = null,
    val stallId: Long? = null
)
