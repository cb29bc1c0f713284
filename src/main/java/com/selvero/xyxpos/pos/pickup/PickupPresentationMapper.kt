/*
 * Turns pickup orders into screen rows. pageOrders keeps the orders whose collected state matches
 * the selected tab and whose call number matches the query, then maps each one through order,
 * which works out quantity, dining label, elapsed minutes, collection time and overdue flag.
 */
package com.selvero.xyxpos.pos.pickup

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.PickupPolicy
import com.selvero.xyxpos.core.pickup.getCallNumber
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.math.BigDecimal
import java.util.Date

object PickupPresentationMapper {
    fun pageOrders(
        values: List<PickupOrder>,
        collected: Boolean,
        query: String,
        now: Long,
        timeoutMinutes: Int
    ): List<PickupOrderUiState> {
        // sortedBy is stable, so each group keeps its incoming order.
        val filtered = values
            .filter { order ->
                (order.fact.collectedAt > 0) == collected &&
                        PickupPolicy.matches(order.getCallNumber(), query)
            }
            // Pending orders list ready ones first
            .let { if (collected) it else it.sortedBy { order -> !order.ready } }
        // Each row carries the query text.
        return filtered.map { order(it, now, timeoutMinutes).copy(query = query) }
    }

    /**
     * Example: dishes of 2, 1.50 and a weighed 0.75 sum to 4.50, shown as "4.5".
     */
    fun order(value: PickupOrder, now: Long, timeoutMinutes: Int): PickupOrderUiState {
        // Weighed dishes count as one item each
        val quantity = value.dishes.fold(BigDecimal.ZERO) { total, dish ->
            total + if (dish.weightDishes) BigDecimal.ONE else BigDecimal(dish.quantity)
        }.stripTrailingZeros().toPlainString()
        // An unrecognised type value gives no label.
        val orderType = when (OrderType.fromValue(value.orderType)) {
            OrderType.DINE_IN,OrderType.NO_TABLE_IN -> R.string.core_common_dine_in
            OrderType.TAKE_OUT -> R.string.core_common_takeaway
            null -> null
        }
        // Whole minutes, truncated: a 150000 ms gap gives 2. A createdAt later than now gives 0.
        val duration = if (value.createdAt > 0) {
            ((now - value.createdAt).coerceAtLeast(0) / 60_000L).toInt()
        } else {
            0
        }
        // Uncollected orders get an empty string.
        val collection = if (value.fact.collectedAt > 0) {
            CoreDateTimeFormatter.format(
                Date(value.fact.collectedAt),
                "MM/dd HH:mm"
            )
        } else {
            ""
        }
        // The timeout is off at 0 or below. Example: at 60 minutes, an order ready for exactly
        // 3600000 ms is overdue. The Long multiply cannot overflow Int.
        val waitTimeout = timeoutMinutes > 0 &&
            value.ready &&
            value.fact.collectedAt == 0L &&
            value.readyAt > 0 &&
            now - value.readyAt >= timeoutMinutes * 60_000L
        return PickupOrderUiState(
            order = value,
            quantity = quantity,
            diningLabel = orderType,
            elapsedMinutes = duration,
            collectedTime = collection,
            overdue = waitTimeout
        )
    }
}
