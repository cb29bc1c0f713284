/*
 * Keeps a mutation's sourceSn, request fingerprint, type and commit result together.
 */
package com.selvero.xyxpos.core.data.order

data class OrderMutationReceiptRecord(
    val sourceSn: String,
    val requestFingerprint: String,
    val type: OrderMutationType,
    val result: OrderMutationCommitResult,
)
