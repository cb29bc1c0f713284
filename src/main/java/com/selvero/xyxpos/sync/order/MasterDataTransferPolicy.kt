/*
 * Pure decision functions for scheduling master-data transfers. While a transfer is active,
 * coalesceMasterDataTransfer folds each new intent either into the active transfer or into a
 * single queued intent. When the transfer ends, one follow-up function picks the next intent:
 * resolveMasterDataSuccessFollowUp on success, resolveMasterDataFailureFollowUp on failure, with
 * masterDataRetryDelayMillis spacing the retries. Whenever intents merge, the purpose with the
 * higher strength wins and the full-distribution reason is recomputed from it. Merging across
 * different keys or sync modes throws IllegalArgumentException, and a live purpose in full mode
 * throws IllegalStateException.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode

// Exponential backoff starting at 5 s, doubling per attempt, capped at 15 minutes.
fun masterDataRetryDelayMillis(retryAttempt: Int): Long {
    // Attempts below 1 count as 1 and the shift stops at 8, so the multiplier tops out at 256; for
    // example, attempt 3 gives 1 shl 2 = 4, which is 20 s.
    val multiplier = 1L shl (retryAttempt.coerceAtLeast(1) - 1).coerceAtMost(8)
    // Attempt 8 gives 5 s × 128 = 640 s. Attempt 9 would give 1,280 s, which is cut to 900 s.
    return (5_000L * multiplier).coerceAtMost(15 * 60_000L)
}

/**
 * A non-retryable failure returns null and so also drops any queued intent. Otherwise a queued
 * intent replaces the retry and keeps its own retryAttempt.
 */
fun resolveMasterDataFailureFollowUp(
    completed: MasterDataTransferIntent,
    queuedLatest: MasterDataTransferIntent?,
    retryable: Boolean = true,
): MasterDataTransferIntent? {
    if (!retryable) return null
    if (queuedLatest != null) return queuedLatest
    return completed.copy(retryAttempt = completed.retryAttempt + 1)
}

/**
 * Only live refreshes have a retry limit; every other purpose always retries. For example, with a
 * maximum of 3, live attempts 1 and 2 retry and attempt 3 stops.
 */
fun shouldRetryMasterDataRequest(
    purpose: MasterDataTransferPurpose,
    completedAttempts: Int,
    liveRequestMaxAttempts: Int,
): Boolean {
    // Both counts must be positive, or require throws IllegalArgumentException.
    require(completedAttempts > 0) { "主数据请求重试次数必须为正数" }
    require(liveRequestMaxAttempts > 0) { "实时主数据最大重试次数必须为正数" }
    return purpose != MasterDataTransferPurpose.LIVE_DATA_REFRESH ||
        completedAttempts < liveRequestMaxAttempts
}

fun resolveMasterDataTransportReturnOutcome(
    transportSent: Boolean,
    taskStillActive: Boolean,
    ackAlreadyHandled: Boolean,
): MasterDataTransportReturnOutcome {
    return when {
        // This case is checked first, so an ack that is already handled wins even when the send
        // failed or the task is no longer active.
        ackAlreadyHandled -> MasterDataTransportReturnOutcome.ACK_ALREADY_HANDLED
        transportSent && taskStillActive -> MasterDataTransportReturnOutcome.WAITING_FOR_ACK
        else -> MasterDataTransportReturnOutcome.FAILED_OR_ABORTED
    }
}

/**
 * After success, the queued intent simply becomes the next transfer; null means nothing further
 * runs.
 */
fun resolveMasterDataSuccessFollowUp(
    queuedLatest: MasterDataTransferIntent?,
): MasterDataTransferIntent? = queuedLatest

fun coalesceMasterDataTransfer(
    active: MasterDataTransferIntent,
    queued: MasterDataTransferIntent?,
    incoming: MasterDataTransferIntent,
): MasterDataTransferCoalesceDecision {
    require(active.key == incoming.key) { "Cannot coalesce master data across shop or node scope" }
    require(queued == null || queued.key == active.key) {
        "Queued master data transfer scope does not match the active transfer"
    }
    // An incoming intent that is not newer than the active one only lifts the active purpose. It
    // reaches the queue only if the active scope does not already cover it.
    if (incoming.sourceRevision <= active.sourceRevision) {
        val mergedPurpose = strongerPurpose(active.purpose, incoming.purpose)
        // Here the queue is left untouched because the active transfer already carries everything
        // the incoming intent asks for.
        return if (active.covers(incoming)) {
            MasterDataTransferCoalesceDecision(
                effectiveActive = active.copy(
                    purpose = mergedPurpose,
                    fullDistributionReason = active.fullReasonFor(mergedPurpose),
                ),
                queuedLatest = queued,
            )
        } else {
            MasterDataTransferCoalesceDecision(
                effectiveActive = active.copy(
                    purpose = mergedPurpose,
                    fullDistributionReason = active.fullReasonFor(mergedPurpose),
                ),
                queuedLatest = mergeQueuedMasterDataTransfer(queued, incoming),
            )
        }
    }
    // A newer revision cannot join the transfer already in flight, so it is merged into the queue
    // and the active intent stays unchanged.
    return MasterDataTransferCoalesceDecision(
        effectiveActive = active,
        queuedLatest = mergeQueuedMasterDataTransfer(queued, incoming),
    )
}

internal fun mergeMasterDataRequests(
    active: MasterDataRequestPolicyIntent?,
    sameShopGeneration: Boolean,
    incoming: MasterDataRequestPolicyIntent,
): MasterDataRequestPolicyIntent {
    // The batch number is trimmed before use, so a batch number of only spaces counts as blank in
    // the fallback below.
    val normalizedIncoming = incoming.copy(
        sourceBatchNo = incoming.sourceBatchNo.trim(),
    )
    // Without an active request, or across shop generations, the incoming request replaces the
    // active one outright.
    if (active == null || !sameShopGeneration) return normalizedIncoming

    val mergedPurpose = strongerPurpose(active.purpose, normalizedIncoming.purpose)
    val distribution = mergeRequestDistribution(active, normalizedIncoming, mergedPurpose)
    return MasterDataRequestPolicyIntent(
        purpose = mergedPurpose,
        sourceBatchNo = normalizedIncoming.sourceBatchNo.ifBlank { active.sourceBatchNo },
        syncMode = distribution.syncMode,
        distributionScope = distribution.distributionScope,
        fullDistributionReason = distribution.fullDistributionReason,
    )
}

private fun mergeRequestDistribution(
    active: MasterDataRequestPolicyIntent,
    incoming: MasterDataRequestPolicyIntent,
    effectivePurpose: MasterDataTransferPurpose,
): MergedRequestDistribution {
    // Full distribution absorbs any other mode and drops the table scope.
    if (
        active.syncMode == MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE ||
        incoming.syncMode == MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE
    ) {
        return MergedRequestDistribution(
            syncMode = MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE,
            distributionScope = null,
            fullDistributionReason = when (effectivePurpose) {
                MasterDataTransferPurpose.INITIAL_BOOTSTRAP ->
                    FullDataDistributionReason.INITIAL_EMPTY_DEVICE

                MasterDataTransferPurpose.MANUAL_REFRESH ->
                    FullDataDistributionReason.ADMIN_FORCED_REPAIR

                // The stronger purpose wins, so this case is reached only when both requests are
                // live refreshes.
                MasterDataTransferPurpose.LIVE_DATA_REFRESH ->
                    error("Live request cannot be upgraded to full distribution")
            },
        )
    }
    return if (
        active.syncMode == MasterDataSyncMode.TABLE_SNAPSHOT &&
        incoming.syncMode == MasterDataSyncMode.TABLE_SNAPSHOT
    ) {
        // When both requests are table snapshots, their scopes are united. Each request must carry
        // a scope, or requireNotNull throws.
        MergedRequestDistribution(
            syncMode = MasterDataSyncMode.TABLE_SNAPSHOT,
            distributionScope = requireNotNull(active.distributionScope)
                .mergedWith(requireNotNull(incoming.distributionScope)),
            fullDistributionReason = null,
        )
    } else {
        // When the modes are mixed and neither is full, the incoming request's mode and scope win.
        MergedRequestDistribution(
            syncMode = incoming.syncMode,
            distributionScope = incoming.distributionScope,
            fullDistributionReason = null,
        )
    }
}

private fun mergeQueuedMasterDataTransfer(
    queued: MasterDataTransferIntent?,
    incoming: MasterDataTransferIntent,
): MasterDataTransferIntent {
    if (queued == null) return incoming
    require(queued.key == incoming.key) { "Cannot merge queued master data across shop or node scope" }
    // On equal revisions the incoming intent is the base.
    val latest = if (incoming.sourceRevision >= queued.sourceRevision) incoming else queued
    val mergedPurpose = strongerPurpose(queued.purpose, incoming.purpose)
    val mergedDistributionScope = mergeDistributionScope(queued, incoming)
    val mergedFullDistributionReason = latest.fullReasonFor(mergedPurpose)
    return latest.copy(
        sourceRevision = maxOf(queued.sourceRevision, incoming.sourceRevision),
        purpose = mergedPurpose,
        distributionScope = mergedDistributionScope,
        fullDistributionReason = mergedFullDistributionReason,
        retryAttempt = if (latest.sourceRevision > minOf(queued.sourceRevision, incoming.sourceRevision)) {
            latest.retryAttempt
        } else {
            minOf(queued.retryAttempt, incoming.retryAttempt)
        },
    )
}

private fun MasterDataTransferIntent.fullReasonFor(
    effectivePurpose: MasterDataTransferPurpose,
): FullDataDistributionReason? {
    // Only full-distribution intents carry a reason; all other modes get null.
    return if (syncMode != MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE) {
        null
    } else {
        when (effectivePurpose) {
            MasterDataTransferPurpose.INITIAL_BOOTSTRAP ->
                FullDataDistributionReason.INITIAL_EMPTY_DEVICE

            MasterDataTransferPurpose.MANUAL_REFRESH ->
                FullDataDistributionReason.ADMIN_FORCED_REPAIR

            MasterDataTransferPurpose.LIVE_DATA_REFRESH ->
                error("Live data refresh cannot become full distribution")
        }
    }
}

private fun mergeDistributionScope(
    first: MasterDataTransferIntent,
    second: MasterDataTransferIntent,
): MasterDataDistributionScope? {
    // Throws if the modes differ, so only intents of the same mode are merged.
    require(first.syncMode == second.syncMode) {
        "Different master data modes must use independent transfer keys"
    }
    if (first.syncMode != MasterDataSyncMode.TABLE_SNAPSHOT) return null
    val firstScope = requireNotNull(first.distributionScope)
    val secondScope = requireNotNull(second.distributionScope)
    return firstScope.mergedWith(secondScope)
}

private fun MasterDataTransferIntent.covers(other: MasterDataTransferIntent): Boolean {
    if (syncMode != other.syncMode) return false
    // Any mode other than table snapshot covers another intent of the same mode without checking
    // scopes.
    if (syncMode != MasterDataSyncMode.TABLE_SNAPSHOT) return true
    val selfScope = requireNotNull(distributionScope)
    val otherScope = requireNotNull(other.distributionScope)
    return selfScope.covers(otherScope)
}

/**
 * When the strengths are equal, the first purpose is returned.
 */
private fun strongerPurpose(
    first: MasterDataTransferPurpose,
    second: MasterDataTransferPurpose,
): MasterDataTransferPurpose = if (second.strength > first.strength) second else first

/**
 * Each reason accepts exactly one purpose, and LIVE_DATA_REFRESH is accepted by neither.
 */
internal fun FullDataDistributionReason.accepts(purpose: MasterDataTransferPurpose): Boolean {
    return when (this) {
        FullDataDistributionReason.INITIAL_EMPTY_DEVICE ->
            purpose == MasterDataTransferPurpose.INITIAL_BOOTSTRAP

        FullDataDistributionReason.ADMIN_FORCED_REPAIR ->
            purpose == MasterDataTransferPurpose.MANUAL_REFRESH
    }
}
