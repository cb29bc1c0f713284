/*
 * Holds one received audit request snapshot for a shop's order detail: goods and package items as
 * JSON text, optional display labels and a soft-delete flag.
 */
package com.selvero.xyxpos.core.data.order

data class OrderAuditRequestSnapshotEntity(
    val detailId: Long,
    val shopId: Long,
    val orderId: Long?,
    val sourceSn: String?,
    val goodsItemsJson: String,
    val packageItemsJson: String,
    val displayOrderType: String? = null,
    val displayTableName: String? = null,
    val displayTakeNo: String? = null,
    val receivedAt: Long,
    val isDeleted: Boolean = false,
    val deletedAt: Long = 0,
)
