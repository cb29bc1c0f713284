/*
 * Describes one master data transfer and checks it on construction, so an intent whose mode
 * disagrees with its key, or whose revision, retry count or snapshot time is out of range, cannot
 * exist. The sync mode decides the optional fields: a table snapshot needs a scope, full
 * distribution needs a reason, other modes take neither.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

/**
 * With the default mode, callers must still pass a fullDistributionReason, or construction fails.
 */
data class MasterDataTransferIntent(
    val key: MasterDataTransferKey,
    val sourceRevision: Long,
    val purpose: MasterDataTransferPurpose,
    val sourceBatchNo: String,
    val snapshotSentAt: String,
    val syncMode: MasterDataSyncMode = MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE,
    val distributionScope: MasterDataDistributionScope? = null,
    val fullDistributionReason: FullDataDistributionReason? = null,
    val retryAttempt: Int = 0
) {
    init {
        require(sourceRevision >= 0L) { "Master data revision must not be negative" }
        require(snapshotSentAt.isNotBlank()) { "Master data snapshot time must not be blank" }
        require(retryAttempt >= 0) { "Master data retry attempt must not be negative" }
        // The key carries its own mode; rejecting a mismatch keeps both copies equal, since the
        // branches below read only this one.
        require(key.syncMode == syncMode) { "Master data transfer key mode does not match intent" }
        when (syncMode) {
            MasterDataSyncMode.TABLE_SNAPSHOT -> {
                require(distributionScope != null) { "TABLE_SNAPSHOT requires a distribution scope" }
                require(fullDistributionReason == null) { "TABLE_SNAPSHOT cannot declare a full reason" }
            }
            MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> {
                require(distributionScope == null) { "$syncMode cannot carry a table distribution scope" }
                require(fullDistributionReason != null) {
                    "35-table full distribution requires a reason"
                }
                // The require above smart-casts the reason to non-null, so accepts is called
                // without a null check.
                require(fullDistributionReason.accepts(purpose)) {
                    "Full distribution reason $fullDistributionReason does not match purpose $purpose"
                }
            }
            else -> {
                // Any mode besides the two above must leave both scope and reason null.
                require(distributionScope == null) { "$syncMode cannot carry a table distribution scope" }
                require(fullDistributionReason == null) {
                    "$syncMode cannot declare a full reason"
                }
            }
        }
    }
}
