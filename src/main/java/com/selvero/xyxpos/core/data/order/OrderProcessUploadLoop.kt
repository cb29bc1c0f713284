/*
 * Runs the endless upload worker after the startup frame gate opens, nudging the queue once before
 * looping, and logs each failed drain while the loop keeps going.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun runOrderProcessUploadLoop() {
    CoreFirstFrameGate.awaitStartupDestinationFrame()
    OrderProcessUploadQueue.wakeUp()
    while (true) {
        // Drain on every wake-up, or at the latest every 30 seconds.
        withTimeoutOrNull(30_000L) {
            OrderProcessUploadQueue.wakeups.receive()
        }
        try {
            OrderProcessUploadQueue.drainOnce()
        } catch (cancelled: CancellationException) {
            // Rethrows when this coroutine itself was cancelled; otherwise the cancellation came
            // from inside the drain, so it is logged and the loop continues.
            currentCoroutineContext().ensureActive()
            CoreLogger.e("OrderProcessUpload", "流程本轮已中止，保留原冻结责任等待下次唤醒", cancelled)
        } catch (error: Exception) {
            CoreLogger.e("OrderProcessUpload", "流程待办处理暂缓", error)
        }
    }
}
