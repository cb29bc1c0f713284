/*
 * Holds the settings for one master data request: its purpose, source batch number, a sync mode
 * that defaults to full for a business device, and an optional scope and reason.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

internal data class MasterDataRequestPolicyIntent(
    val purpose: MasterDataTransferPurpose,
    val sourceBatchNo: String,
    val syncMode: MasterDataSyncMode = MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE,
    val distributionScope: MasterDataDistributionScope? = null,
    val fullDistributionReason: FullDataDistributionReason? = null
)
