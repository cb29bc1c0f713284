package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.order.KdsDishItemType

/**
 * Records an item id and its type with the quantity that was printed.
 */
data class KdsPrintedItem(
    val itemId: Long,
    val itemType: KdsDishItemType,
    val quantity: Int
)
