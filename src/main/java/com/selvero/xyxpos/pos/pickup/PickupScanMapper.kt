/*
 * Filters pickup orders against one scanned or typed string and turns the matches into UI rows.
 * The string is parsed once as a self-pay order QR code. A valid code matches only the order with
 * the same orderId, and an invalid one matches nothing. Any other text is compared with each
 * order's call number through PickupPolicy.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.input.SelfPayOrderQrParseResult
import com.selvero.xyxpos.core.input.SelfPayOrderQrParser
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupPolicy
import com.selvero.xyxpos.core.pickup.getCallNumber

object PickupScanMapper {
    fun find(
        orders: List<PickupOrder>,
        raw: String,
        now: Long,
        ): List<PickupOrderUiState> {
        val parsed = SelfPayOrderQrParser.parse(raw)
        return orders.mapNotNull { order ->
            val matched = when (parsed) {
                is SelfPayOrderQrParseResult.Valid -> order.orderId == parsed.orderId
                SelfPayOrderQrParseResult.Invalid -> false
                // Blank text matches nothing, so an empty field returns an empty list; untrimmed
                // raw text is passed to PickupPolicy.
                SelfPayOrderQrParseResult.NotMatched -> raw.isNotBlank() && PickupPolicy.matches(order.getCallNumber(), raw)
            }
            if (matched) {
                // Only call-number matches keep the trimmed text as query, so a raw value of " 12
                // " is stored as "12", while QR matches get an empty query.
                PickupPresentationMapper.order(order, now, 0).copy(
                    query = if (parsed is SelfPayOrderQrParseResult.NotMatched) raw.trim() else ""
                )
            } else null
        }
    }
}
