/*
 * Groups a shop id, a source string, order-flow settings, a term and a sequence number.
 */
package com.selvero.xyxpos.core.data.shop

data class ShopTableClearSettingsSnapshot(
    val shopId: Long,
    val sourceSn: String,
    val settings: ShopOrderFlowSettings,
    val term: String,
    val sequence: Long
)
