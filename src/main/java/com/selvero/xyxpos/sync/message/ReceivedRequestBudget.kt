/*
 * Rejects an inbound request once 30 seconds or more have passed since its message was received,
 * measured with the injectable nanoTime clock.
 */
package com.selvero.xyxpos.sync.message

import java.util.concurrent.TimeUnit

/**
 * 从消息接收时刻开始计算入站请求预算。
 */
internal class ReceivedRequestBudget(
    message: BusinessMessage,
    private val nanoTime: () -> Long = { System.nanoTime() }
) {
    private val receivedAtNanos = message.receivedAtNanos
    private val requestId = message.messageId

    fun requireActive() {
        val elapsed = nanoTime() - receivedAtNanos
        if (elapsed >= TimeUnit.SECONDS.toNanos(30L)) {
            throw IllegalArgumentException("临时配置请求本机排队已超时 requestId=$requestId")
        }
    }
}
