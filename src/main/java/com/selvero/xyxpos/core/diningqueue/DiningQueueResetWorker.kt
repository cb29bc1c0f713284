package com.selvero.xyxpos.core.diningqueue

import android.content.Context
import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Runs the queue's scheduled resets (the rules' reset times) for the bound shop. A slot already
 * due when a plan arrives is applied at once; after that it waits for each next slot. A new plan
 * or shop replaces the running wait. Whether a slot still needs clearing is decided by
 * DiningQueueRepository.applyScheduledReset, so a slot is reset once however often it is offered.
 */
object DiningQueueResetWorker {
    private const val TAG = "DiningQueueReset"

    suspend fun observe(context: Context) {
        collectLatestIsolated(DiningQueueConfigManager.resetPlans()) { plan ->
            val (token, schedule) = plan ?: return@collectLatestIsolated
            while (true) {
                val now = System.currentTimeMillis()
                runCatching { DiningQueueRepository.applyScheduledReset(token, now) }
                    .onFailure {
                        if (it is CancellationException) throw it
                        CoreLogger.e(TAG, "排队自动归零失败 token=$token", it)
                    }
                // The wait is at least one second, so a slot at the current instant is not
                // retried in a tight loop.
                delay((schedule.nextTime(System.currentTimeMillis()) - System.currentTimeMillis()).coerceAtLeast(1_000L))
            }
        }
    }
}
