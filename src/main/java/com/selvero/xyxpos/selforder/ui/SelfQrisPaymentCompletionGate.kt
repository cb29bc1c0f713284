/*
 * Runs the QRIS payment step until it succeeds once, and delivers the result at most once.
 * completeAndDeliver serializes callers with a coroutine Mutex and skips payment once it is
 * confirmed. deliverIfNeeded skips the payment step entirely. Both routes share one
 * monitor-guarded delivery check.
 */
package com.selvero.xyxpos.selforder.ui

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 自助端 QRIS 支付完成入口的短锁和防重门禁。
 */
internal class SelfQrisPaymentCompletionGate {
    private val completionMutex = Mutex()
    private val paymentConfirmed = AtomicBoolean(false)
    private val resultDelivered = AtomicBoolean(false)
    private val deliveryLock = Any()
    /**
     * This flag is set while deliverResult runs. Because synchronized is reentrant, the flag is
     * what stops a nested call on the same thread from delivering twice.
     */
    private var delivering = false

    /**
     * 在同一锁内完成支付确认和结果投递，结果已投递过时返回 false。
     */
    suspend fun completeAndDeliver(
        completePayment: suspend () -> Unit,
        deliverResult: () -> Unit
    ): Boolean {
        completionMutex.withLock {
            if (resultDelivered.get()) return false
            if (!paymentConfirmed.get()) {
                // If this throws, paymentConfirmed stays false and the next call retries it. If
                // delivery throws afterwards, a later call skips payment and retries only
                // delivery.
                completePayment()
                paymentConfirmed.set(true)
            }
            return deliverConfirmedResult(deliverResult)
        }
    }

    /**
     * 将支付标记为已确认并投递结果。调用方必须先确认支付已成功。
     */
    fun deliverIfNeeded(deliverResult: () -> Unit): Boolean {
        paymentConfirmed.set(true)
        return deliverConfirmedResult(deliverResult)
    }

    /**
     * 结果只投递一次；投递抛出异常时不记为已投递，之后可再次尝试。
     */
    private fun deliverConfirmedResult(deliverResult: () -> Unit): Boolean {
        synchronized(deliveryLock) {
            if (resultDelivered.get() || delivering) return false
            delivering = true
            try {
                deliverResult()
                resultDelivered.set(true)
                return true
            } finally {
                delivering = false
            }
        }
    }
}
