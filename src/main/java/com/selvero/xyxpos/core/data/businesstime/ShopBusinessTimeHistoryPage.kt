/*
 * One page of history details, plus whether more pages follow.
 */
package com.selvero.xyxpos.core.data.businesstime

data class ShopBusinessTimeHistoryPage(
    val details: List<ShopBusinessTimeDetailSnapshot>,
    val hasMore: Boolean
)
