/*
 * Tears down a customer-display DisposableEffect: dispose() detaches the lifecycle observer, then
 * hands the owner token to CustomerDisplayManager.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager

private class CustomerDisplayOwnerDisposable(
    private val customerDisplayLifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val customerDisplayOwnerToken: Long,
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first, so the observer gets no further lifecycle events once clearing starts.
        customerDisplayLifecycleOwner.lifecycle.removeObserver(observer)
        CustomerDisplayManager.clearMemberInfoIfVisible(customerDisplayOwnerToken)
    }
}
