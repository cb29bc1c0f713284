/*
 * Binds an inventory report to a ServingMaster write authority, refusing construction when their
 * shop ids differ.
 */
package com.selvero.xyxpos.core.data.goods

data class GoodsInventoryAuthorizedReportRequest(val report: GoodsInventoryReportRequest, val authority: GoodsInventoryWriteAuthority.ServingMaster) {
    init { require(authority.shopId == report.shopId) { "库存上报写权与批次店铺不匹配" } }
}
