/*
 * Binds a master data request id, and the shop scope token it was issued under, to its policy
 * intent.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

internal data class MasterDataRequestIntent(
    val requestId: String,
    val shopToken: ShopDataScopeToken,
    val policy: MasterDataRequestPolicyIntent,
) {
    /**
     * These getters read through to policy on each access, so they never diverge from it.
     */
    val purpose: MasterDataTransferPurpose get() = policy.purpose
    val sourceBatchNo: String get() = policy.sourceBatchNo
    val syncMode: MasterDataSyncMode get() = policy.syncMode
    val distributionScope: MasterDataDistributionScope? get() = policy.distributionScope
    val fullDistributionReason: FullDataDistributionReason? get() = policy.fullDistributionReason
}
