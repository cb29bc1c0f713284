package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.OrderSyncBundle
import com.selvero.xyxpos.core.util.OrderUtil

/**
 * Null means either the snapshot holds no desk record or none is stored.
 */
internal suspend fun loadDeskRecord(orderId: Long, committedSnapshot: OrderSyncBundle?): DeskRecordEntity? {
    // A committed snapshot is authoritative, even when it carries no desk record.
    return if (committedSnapshot != null) committedSnapshot.deskRecord else OrderUtil.loadDeskRecordByOrderId(orderId)
}
