/*
 * Builds the store key for a push batch from its identity fields and batch number, and computes an
 * exponential backoff for retries.
 */
@file:JvmName("BackendPushRetryCoordinatorKt")

package com.selvero.xyxpos.ordersystem.realdata

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

fun backendPushRetryKey(identity: BackendPushIdentity, batchNo: String): BackendPushRetryKey {
    return BackendPushRetryKey(
        deviceId = identity.deviceId,
        shopId = identity.shopId,
        bindingGeneration = identity.bindingGeneration,
        deviceSn = identity.deviceSn,
        deviceType = identity.deviceType,
        host = identity.host,
        batchNo = batchNo
    )
}

fun backendPushRetryDelayMillis(retryCount: Int): Long {
    // Delay is 5 s times 2^(retryCount−1): counts 0 and 1 give 5 s, 3 gives 20 s, and 7 or more
    // give 320 s, which is capped to 300 s.
    val exponent = (retryCount.coerceAtLeast(1) - 1).coerceAtMost(6)
    return (5_000L * (1L shl exponent)).coerceAtMost(5 * 60_000L)
}
