/*
 * Holds the mode, scope and full-distribution reason that mergeRequestDistribution chooses for
 * mergeMasterDataRequests.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

internal data class MergedRequestDistribution(
    val syncMode: MasterDataSyncMode,
    val distributionScope: MasterDataDistributionScope?,
    val fullDistributionReason: FullDataDistributionReason?,
)
