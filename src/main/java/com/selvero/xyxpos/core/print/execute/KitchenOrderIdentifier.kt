/*
 * Picks the identifier shown on kitchen tickets: the trimmed table name for dine-in orders, or the
 * trimmed pickup number for every other type, with -- when blank.
 */
package com.selvero.xyxpos.core.print.execute

import androidx.annotation.StringRes
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderType

data class KitchenOrderIdentifier(@StringRes val labelResId: Int, val value: String)

fun resolveKitchenOrderIdentifier(
    orderType: String?,
    deskName: String,
    takeNo: String?,
): KitchenOrderIdentifier {
    val normalizedDeskName = deskName.trim()
    val normalizedTakeNo = takeNo.orEmpty().trim()
    return if (OrderType.fromValue(orderType) == OrderType.DINE_IN) {
        KitchenOrderIdentifier(R.string.print_table_format_2, normalizedDeskName.ifBlank { "--" })
    } else {
        KitchenOrderIdentifier(R.string.print_pickup_no_format, normalizedTakeNo.ifBlank { "--" })
    }
}
