/*
 * Pairs a shop id with the binding generation read together with it.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopDataScopeToken(
    val shopId: Long,
    val generation: Long
)
