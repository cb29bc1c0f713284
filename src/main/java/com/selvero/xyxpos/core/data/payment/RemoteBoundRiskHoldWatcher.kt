package com.selvero.xyxpos.core.data.payment

import com.selvero.xyxpos.core.data.shop.ShopDataScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first

private class RemoteBoundRiskHoldWatcher(
    private val current: Job,
    private val key: PaymentCreationIntentCoordinator.RemoteBoundRiskHoldKey,
) {
    // Cancels the repair job as soon as the shop binding generation moves past the key's token.
    suspend fun execute() {
        // Returns at once if the generation already differs from the key's, so a stale key cancels
        // immediately.
        ShopDataScope.bindingGenerationState.first { it != key.token.generation }
        // Cancels the passed-in job, not the coroutine running this watcher.
        current.cancel(CancellationException("支付补偿原绑定失效 key=$key"))
    }
}
