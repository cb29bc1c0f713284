/*
 * Compose effect cleanup that detaches a lifecycle observer from the login activity when the
 * effect leaves composition.
 */
package com.selvero.xyxpos.login

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val activity: LoginActivity,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
    }
}
