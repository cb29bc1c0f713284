/*
 * Suspends on the first-frame gate, then starts the connectivity monitor with the application, so
 * monitoring begins only after that await returns.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.app.CoreFirstFrameGate
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

/**
 * 等第一屏首帧完成后再启动网络监听。
 */
internal class AwaitFirstFrameAndStartConnectivity(
    private val application: PosApplication
) {
    suspend fun execute() {
        CoreFirstFrameGate.awaitFirstFrame()
        CoreConnectivityMonitor.start(application)
    }
}
