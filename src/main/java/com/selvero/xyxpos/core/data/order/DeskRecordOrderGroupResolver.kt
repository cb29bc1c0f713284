/*
 * Maps each active desk record's desk id to the ids of that record's orders. Refused, cancelled,
 * returned and voided orders are dropped, and the rest are put in the order
 * SplitOrderSequenceResolver gives. Orders are grouped by `deskRecordId` once and looked up per
 * record.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

object DeskRecordOrderGroupResolver {
    fun resolveOrderIdsByDeskId(
        activeRecords: List<DeskRecordEntity>,
        orders: List<OrderInfoEntity>
    ): Map<Long, List<Long>> {
        val ordersByRecordId = orders.groupBy { it.deskRecordId }
        // A record that fails is logged and skipped so the others still resolve
        return activeRecords.mapNotNull { record ->
            try {
                val deskId = record.deskId ?: return@mapNotNull null
                val recordId = record.id ?: return@mapNotNull null
                val deskOrders = ordersByRecordId[recordId]
                    .orEmpty()
                    .filter {
                        // Orders without an id are dropped before sequencing.
                        it.id != null &&
                            OrderLifecycleStatus.fromStorageValue(it.orderStatus) !in setOf(
                                OrderLifecycleStatus.REFUSE,
                                OrderLifecycleStatus.CANCEL,
                                OrderLifecycleStatus.RETURN,
                                OrderLifecycleStatus.VOID
                            )
                    }
                val sequencedDeskOrders = SplitOrderSequenceResolver.resolve(deskOrders)
                sequencedDeskOrders.mapNotNull { it.id }.takeIf(List<Long>::isNotEmpty)?.let { deskId to it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                CoreLogger.e(
                    "DeskOrderGroup",
                    "桌台订单分组失败 record=$record orders=${ordersByRecordId[record.id]}",
                    e
                )
                null
            }
        }.toMap()
    }
}
