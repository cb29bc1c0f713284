/*
 * Stores one reminder event with its order id and its creation time in milliseconds, beside the
 * same table, dish and process fields.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility

/**
 * orderId may be null, and workResponsibilities has no default here, so every caller must pass it.
 */
data class KdsReminderRecord(
    val recordId: String,
    val type: KdsReminderEventType,
    val orderId: Long?,
    val tableName: String,
    val dishName: String = "",
    val targetTableName: String = "",
    val createdAtMillis: Long,
    val workResponsibilities: Set<KdsWorkResponsibility>,
    val fromProcess: OrderGoodsKdsProcess? = null,
    val toProcess: OrderGoodsKdsProcess? = null
)
