/*
 * Gate for admitting an approval detail to the queue: identity and shop checks come first, then
 * any one of three recovery sources is enough.
 */
package com.selvero.xyxpos.core.data.order

/**
 * 审批队列准入条件。
 *
 * 身份层：当前分店 id 必须为正且与详情所属分店一致，详情 id 和父单 id 也必须为正。
 * 之后只要有可靠快照、来源单号非空，或父单仍然存在，即允许继续。
 */
internal object OrderApprovalQueueAdmissionPolicy {
    fun hasValidIdentityAndShop(
        currentShopId: Long?,
        detailShopId: Long?,
        detailId: Long?,
        orderId: Long?,
    ): Boolean {
        // A null currentShopId fails, so a null detailShopId can never match.
        return currentShopId != null && currentShopId > 0L &&
            detailShopId == currentShopId &&
            detailId != null && detailId > 0L &&
            orderId != null && orderId > 0L
    }

    fun allows(
        currentShopId: Long?,
        detailShopId: Long?,
        detailId: Long?,
        orderId: Long?,
        hasReliableSnapshot: Boolean,
        sourceSn: String?,
        parentOrderExists: () -> Boolean,
    ): Boolean {
        if (!hasValidIdentityAndShop(currentShopId, detailShopId, detailId, orderId)) {
            return false
        }
        // parentOrderExists runs only when there is no reliable snapshot and sourceSn is null or
        // whitespace-only.
        return hasReliableSnapshot || !sourceSn.isNullOrBlank() || parentOrderExists()
    }
}
