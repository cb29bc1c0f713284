/*
 * Supplies the delay before each order sync attempt and checks whether no pending recipient is
 * available.
 */
package com.selvero.xyxpos.sync.order

object OrderSyncRetryPolicy {
    // 最多尝试 4 次，包含第 1 次立即执行与合计 12 秒内的 3 次重试。
    val attemptDelaysMillis = listOf(0L, 1_000L, 3_000L, 8_000L)

    /**
     * An empty pending set returns false, so nothing waits.
     */
    fun shouldAwaitRecipient(
        pendingTargets: Set<String>,
        availableTargets: Set<String>
    ): Boolean {
        // 待发送的接收端均不可用时才需要等待。
        return pendingTargets.isNotEmpty() && pendingTargets.none { it in availableTargets }
    }
}
