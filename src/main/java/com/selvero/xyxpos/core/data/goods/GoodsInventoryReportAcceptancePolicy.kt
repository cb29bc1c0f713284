/*
 * Checks a gateway receipt against an authorized report: shop, idempotency key and authority must
 * match first, then item identities are compared as sets.
 */
package com.selvero.xyxpos.core.data.goods

/**
 * 全字段比较幂等键、门店、权限及目标版本；请求或回执中的目标版本有重复时不视为接受。
 */
internal object GoodsInventoryReportAcceptancePolicy {
    fun isAccepted(
        request: GoodsInventoryAuthorizedReportRequest,
        receipt: GoodsInventoryReportAcceptance
    ): Boolean {
        val report = request.report
        if (receipt.shopId != report.shopId ||
            receipt.idempotencyKey != report.idempotencyKey ||
            receipt.authority != request.authority
        ) {
            return false
        }
        val requestedVersions = report.items.map(::acceptedIdentity)
        val acceptedVersions = receipt.acceptedItems
        // A list longer than its set means a repeat; for example, three items with two identical
        // identities give 3 against 2 and are refused.
        if (requestedVersions.size != requestedVersions.toSet().size ||
            acceptedVersions.size != acceptedVersions.toSet().size
        ) {
            return false
        }
        // Order is ignored, and an empty report matches only an empty receipt.
        return requestedVersions.toSet() == acceptedVersions.toSet()
    }

    /**
     * Keeps only the identity fields and version, so counts, mode and limits never affect
     * acceptance.
     */
    private fun acceptedIdentity(item: GoodsInventoryReportItem): GoodsInventoryAcceptedItemVersion {
        return GoodsInventoryAcceptedItemVersion(
            targetType = item.targetType,
            targetId = item.targetId,
            specId = item.specId,
            version = item.version
        )
    }
}
