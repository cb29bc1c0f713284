/*
 * Cleanup result for the member-scan effect. When the effect leaves composition, it unregisters
 * the scanner listener, cancels any member search still held in state, and logs that scanning
 * stopped.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Job

private class QuickOrderMemberScanDisposable(
    private val scannerListener: CoreScannerInputManager.Listener,
    private val memberSearchJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        CoreScannerInputManager.removeListener(scannerListener)
        // A null job means no search is running. Cancelling stops a scan-started search from
        // writing results after the effect is gone.
        memberSearchJobState.value?.cancel()
        CoreLogger.i("mOrderMemberScan", "订单会员扫码监听已取消")
    }
}
