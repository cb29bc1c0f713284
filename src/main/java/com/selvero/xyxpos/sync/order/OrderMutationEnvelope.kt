/*
 * Carries one order mutation request together with its command identity, shop, source device and
 * the leader epoch and lease it expects.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.OrderMutationRequest

/**
 * When omitted, masterDataVersion defaults to 0 and legacyRequestJson to null.
 */
data class OrderMutationEnvelope(
    val protocolVersion: Int,
    val masterDataVersion: Long = 0,
    val commandId: String,
    val requestFingerprint: String,
    val shopId: Long,
    val sourceSn: String,
    val expectedLeaderSn: String,
    val expectedLeaderEpoch: Long,
    val expectedLeaderLeaseId: String,
    val request: OrderMutationRequest,
    val legacyRequestJson: String? = null,
)
