/*
 * Defers building a frozen order sync intent: the constructor keeps the order id, envelope and
 * outbox flag, and each invoke delegates to buildFrozenOrderSyncIntentFreeze with them.
 */
package com.selvero.xyxpos.sync.order

internal class FrozenOrderSyncIntentFreeze(
    private val orderId: Long,
    private val intentEnvelope: OrderSyncEnvelope,
    private val persistToOutbox: Boolean
) : () -> OrderSyncTaskService.FrozenOrderSyncIntent {
    override fun invoke(): OrderSyncTaskService.FrozenOrderSyncIntent =
        buildFrozenOrderSyncIntentFreeze(
            orderId = orderId,
            intentEnvelope = intentEnvelope,
            persistToOutbox = persistToOutbox
        )
}
