/*
 * Carries the shop, order, batch detail, table name, optional event and notice items for one
 * timeout announcement.
 */
package com.selvero.xyxpos.kds.bean

import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsNoticeItem

data class KdsTimeoutSpeechCandidate(
    val shopId: Long,
    val orderId: Long,
    val detailId: Long,
    val tableName: String,
    val event: KdsNoticeAction?,
    val items: List<KdsNoticeItem>
)
