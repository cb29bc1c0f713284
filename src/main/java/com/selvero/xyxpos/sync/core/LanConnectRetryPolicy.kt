/*
 * Sets the connect timeouts used when sending over LAN, with at most two attempts.
 * `connectBudgetForSend` fixes the total connect budget, `timeoutForAttempt` splits it between the
 * attempts, and `shouldRetry` allows the second attempt only after a timeout while budget remains.
 */
package com.selvero.xyxpos.sync.core

import java.net.SocketTimeoutException

internal object LanConnectRetryPolicy {
    const val MAX_ATTEMPTS = 2

    fun connectBudgetForSend(
        interactiveConnectTimeoutMillis: Int,
        backgroundConnectTimeoutMillis: Int,
        sendTimeoutMillis: Long
    ): Int {
        require(interactiveConnectTimeoutMillis > 0) { "前台连接预算必须大于 0ms" }
        require(backgroundConnectTimeoutMillis >= interactiveConnectTimeoutMillis) { "后台连接预算不能小于前台连接预算" }
        require(sendTimeoutMillis > 0) { "发送总预算必须大于 0ms" }
        // For example, a send budget of 15000 with interactive 3000 and background 5000 gives
        // min(15000, 5000) = 5000. A send budget of 3000 with interactive 3000 is not larger than
        // it, so the cap stays 3000.
        val connectAttemptCap =
            if (sendTimeoutMillis > interactiveConnectTimeoutMillis) {
                backgroundConnectTimeoutMillis
            } else {
                interactiveConnectTimeoutMillis
            }
        return minOf(sendTimeoutMillis, connectAttemptCap.toLong())
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
            .coerceAtLeast(1)
    }

    /** 首次尝试用剩余预算的 3/4，最后一次尝试用全部剩余预算。 */
    fun timeoutForAttempt(remainingBudgetMillis: Int, attempt: Int): Int {
        require(remainingBudgetMillis > 0) { "剩余连接预算必须大于 0ms" }
        require(attempt in 1..MAX_ATTEMPTS) { "连接尝试次数超出范围" }
        return if (attempt == MAX_ATTEMPTS) {
            remainingBudgetMillis
        } else {
            (remainingBudgetMillis.toLong() * 3L / 4L)
                .coerceIn(1L, remainingBudgetMillis.toLong())
                .toInt()
        }
    }

    /**
     * Only timeouts are retried, so a refused connection or another I/O error ends the connection
     * attempts immediately.
     */
    fun shouldRetry(throwable: Throwable, attempt: Int, remainingBudgetMillis: Int): Boolean =
        throwable is SocketTimeoutException && attempt < MAX_ATTEMPTS && remainingBudgetMillis > 0
}
