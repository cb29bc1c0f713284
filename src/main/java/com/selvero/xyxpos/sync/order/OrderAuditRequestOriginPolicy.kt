package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource

/**
 * Resolves the sourceSn recorded for an audit request. Backend approvals must come
 * from a SCAN source and carry no sourceSn; blank sourceSns are normalized to null.
 */
object OrderAuditRequestOriginPolicy {
    fun resolveSourceSn(
        backendApproval: Boolean,
        sourceValue: String?,
        businessSourceSn: String
    ): String? {
        // A backend approval whose source is not SCAN is rejected.
        if (
            backendApproval &&
            ShopScanConfigSource.fromValue(sourceValue) != ShopScanConfigSource.SCAN
        ) {
            throw IllegalArgumentException("后台审核标记与订单来源不一致")
        }
        // Backend approvals always get null; otherwise " A1 " becomes "A1" and a blank sourceSn
        // becomes null.
        return if (backendApproval) null else businessSourceSn.trim().ifBlank { null }
    }
}
