/*
 * Cleanup for the open-desk scan effect: on dispose it detaches the scanner listener, cancels any
 * in-flight member search, clears the member flow from the customer display for this owner token,
 * then logs the cancellation.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.input.CoreScannerInputManager
import com.selvero.xyxpos.core.log.CoreLogger

import kotlinx.coroutines.Job

private class OpenDeskScanDisposeEffect(
    private val scannerListener: CoreScannerInputManager.Listener,
    private val customerDisplayOwnerToken: Long,
    private val memberSearchJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        CoreScannerInputManager.removeListener(scannerListener)
        memberSearchJob.value?.cancel()
        CustomerDisplayManager.clearMemberFlowIfVisible(customerDisplayOwnerToken)
        CoreLogger.i("mOpenDeskScan", "开桌会员扫码监听已取消")
    }
}
