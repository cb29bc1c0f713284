/*
 * Holds the effective active transfer intent and, optionally, the latest queued one.
 */
package com.selvero.xyxpos.sync.order

data class MasterDataTransferCoalesceDecision(
    val effectiveActive: MasterDataTransferIntent,
    val queuedLatest: MasterDataTransferIntent?
)
