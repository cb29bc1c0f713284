/*
 * Holds one reminder entry ready for display, with its creation time already formatted as text.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility

/**
 * Only recordId, type, tableName and createdTimeText must be given; the other fields default to
 * empty text, an empty set or null.
 */
data class KdsReminderItemUiState(
    val recordId: String,
    val type: KdsReminderEventType,
    val tableName: String,
    val dishName: String = "",
    val targetTableName: String = "",
    val createdTimeText: String,
    val workResponsibilities: Set<KdsWorkResponsibility> = emptySet(),
    val fromProcess: OrderGoodsKdsProcess? = null,
    val toProcess: OrderGoodsKdsProcess? = null
)
