/*
 * Turns a package goods snapshot string into child UI states. It parses the string with
 * OrderPackageGoodsSnapshotParser and keeps only items whose goods name is non-null and not blank,
 * carrying each item's quantity over unchanged.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderPackageGoodsSnapshotParser
import com.selvero.xyxpos.pos.bean.order.OrderPackageChildUiState

fun String.toOrderPackageChildUiStates(): List<OrderPackageChildUiState> {
    return OrderPackageGoodsSnapshotParser.parse(this)
        .mapNotNull { item ->
            item.goodsName
                ?.takeIf(String::isNotBlank)
                ?.let { name ->
                    OrderPackageChildUiState(
                        name = name,
                        quantity = item.quantity
                    )
                }
        }
}
