/*
 * Bundles a detail with its goods and package item JSON, its audit presentation snapshot and the
 * approval creation millis.
 */
package com.selvero.xyxpos.core.data.order

internal data class PreparedDeferredSelfApprovalRequest(
    val detail: OrderInfoDetailEntity,
    val goodsItemsJson: String,
    val packageItemsJson: String,
    val presentation: OrderAuditPresentationSnapshot,
    val approvalCreatedAtMillis: Long,
)
