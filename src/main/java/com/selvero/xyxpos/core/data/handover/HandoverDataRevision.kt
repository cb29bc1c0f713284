package com.selvero.xyxpos.core.data.handover

/**
 * Shop-scoped handover data version. Every committed source change advances both
 * the global sequence and the owning source revision; the store then publishes
 * one complete immutable ledger snapshot.
 */
data class HandoverDataRevision(
    val sequence: Long = 0,
    val orderPaymentRevision: Long = 0,
    val memberRechargeRevision: Long = 0,
    val shiftSnapshotRevision: Long = 0,
)
