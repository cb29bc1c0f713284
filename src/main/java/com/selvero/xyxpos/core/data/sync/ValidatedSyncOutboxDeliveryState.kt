package com.selvero.xyxpos.core.data.sync

/** 已校验的 Outbox 投递状态。 */
data class ValidatedSyncOutboxDeliveryState(
    val targetSns: Set<String>,
    val acknowledgedSns: Set<String>,
    val terminalRejections: List<SyncOutboxTargetRejection>,
    val peerDeliverySatisfied: Boolean,
)
