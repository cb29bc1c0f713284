/*
 * Resets the shared completion flag to false when the Compose effect that returned this result is
 * disposed.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicBoolean

internal class MemberRechargeCompletionReset(
    private val completionObserver: AtomicBoolean
) : DisposableEffectResult {
    override fun dispose() {
        completionObserver.set(false)
    }
}
