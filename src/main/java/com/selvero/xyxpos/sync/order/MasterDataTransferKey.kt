/*
 * Identifies a master data transfer by shop, source node, target node, sync mode and optional
 * manual request id; as a data class, equal fields mean equal keys. Construction rejects a
 * non-positive shop id, negative generation, blank node ids, and a node sending to itself.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

data class MasterDataTransferKey(
    val shopToken: ShopDataScopeToken,
    val sourceSn: String,
    val targetSn: String,
    val syncMode: MasterDataSyncMode,
    val manualRequestId: String? = null
) {
    val shopId: Long
        get() = shopToken.shopId

    init {
        require(shopToken.shopId > 0L) { "Master data transfer requires a positive shopId" }
        require(shopToken.generation >= 0L) { "Master data transfer requires a valid shop generation" }
        require(sourceSn.isNotBlank()) { "Master data transfer requires a source node" }
        require(targetSn.isNotBlank()) { "Master data transfer requires a target node" }
        require(sourceSn != targetSn) { "Master data transfer source and target must differ" }
    }
}
