/*
 * Pairs a root item id with a BigDecimal quantity and item ids.
 */
package com.selvero.xyxpos.core.kds

import java.math.BigDecimal

data class KdsNoticeFamily(
    val rootItemId: Long,
    val quantity: BigDecimal,
    val itemIds: List<Long>,
)
