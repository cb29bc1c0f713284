/*
 * Works out an order's net received amount at a given moment by turning payment history lines into
 * timed signed amounts at construction and summing those up to the queried time.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.math.BigDecimal

class OrderPaymentTimeline(
    history: List<OrderPaymentHistoryLine>,
) {
    private val events: List<Pair<Long?, BigDecimal>> =
        history.flatMap { line ->
            buildList {
                add(CoreDateTimeFormatter.parseUtcDateTimeOrNull(line.occurredAt)?.time to line.signedAmount)
                val changeAmount = line.confirmedChangeAmount
                // A non-refunded line with positive confirmed change adds a second event at the
                // change time, e.g. paid 100 with change 20 gives +100 then -20.
                val isCash = !line.refunded && changeAmount.signum() > 0
                if (isCash) {
                    add(CoreDateTimeFormatter.parseUtcDateTimeOrNull(line.confirmedChangeTime.orEmpty())?.time to changeAmount.negate())
                }
            }
        }

    fun netReceivedAt(occurredAt: String): BigDecimal? {
        val target = CoreDateTimeFormatter.parseUtcDateTimeOrNull(occurredAt)?.time ?: return null
        // An undated nonzero amount could fall before or after the target, so no total is
        // returned.
        if (events.any { (eventTime, amount) -> eventTime == null && amount.signum() != 0 }) {
            return null
        }
        return events
            .filter { (eventTime, _) -> eventTime != null && eventTime <= target }
            .fold(BigDecimal.valueOf(0L)) { sum, (_, amount) -> sum + amount }
    }
}
