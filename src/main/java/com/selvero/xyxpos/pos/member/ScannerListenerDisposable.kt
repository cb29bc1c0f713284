/*
 * Cleans up scanner input for a Compose DisposableEffect: dispose() detaches the lifecycle
 * observer, removes the scanner listener, then cancels whatever member search job is stored.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.selvero.xyxpos.core.input.CoreScannerInputManager

import kotlinx.coroutines.Job

private class ScannerListenerDisposable(
    private val scannerLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scannerListener: CoreScannerInputManager.Listener,
    private val memberSearchJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        scannerLifecycleOwner.lifecycle.removeObserver(observer)
        CoreScannerInputManager.removeListener(scannerListener)
        // Read at dispose time, so the latest stored job is cancelled; a null value skips
        // cancelling.
        memberSearchJob.value?.cancel()
    }
}
