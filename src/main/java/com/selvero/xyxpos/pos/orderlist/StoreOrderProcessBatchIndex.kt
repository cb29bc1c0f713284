/*
 * Indexes order detail rows by action and parsed batch time, so that a process event can be
 * matched to the IDs of the details created in the same batch.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderInfoDetailEntity
import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter

internal class StoreOrderProcessBatchIndex(details: List<OrderInfoDetailEntity>) {
    // Groups details by action and batch time (lot time, falling back to create time).
    private val batches = details.groupBy { detail ->
        val action = detail.action
        val rawTime = detail.lotTime?.takeIf { it.isNotBlank() } ?: detail.createTime.orEmpty()
        // The key pairs the action with epoch millis. Rows whose time fails to parse get a null
        // millis, and no lookup ever uses that key.
        action to CoreDateTimeFormatter.parseUtcDateTimeOrNull(rawTime)?.time
    }

    fun detailIdsFor(type: OrderProcessType?, occurredAt: String): Set<Long> {
        // A null type or any other type returns no IDs.
        val action = when (type) {
            OrderProcessType.PLACE_ORDER -> "CREATE"
            OrderProcessType.ADD_FOOD -> "ADD"
            else -> return emptySet()
        }
        val occurredTime = CoreDateTimeFormatter.parseUtcDateTimeOrNull(occurredAt)?.time
            ?: return emptySet()
        // A match needs the parsed millis to be exactly equal. Details with a null id are dropped.
        return batches[action to occurredTime].orEmpty()
            .mapNotNull { detail -> detail.id }
            .toSet()
    }
}
