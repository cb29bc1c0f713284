/*
 * Disposal result for a DisposableEffect: when the effect leaves composition or restarts, it
 * removes the given observer from the owner's lifecycle.
 */
package com.selvero.xyxpos.pos.goods

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
