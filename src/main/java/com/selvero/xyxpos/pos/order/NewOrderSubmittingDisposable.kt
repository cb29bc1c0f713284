/*
 * On Compose dispose, calls the latest submitting-change callback with false, so leaving the page
 * clears the submitting flag.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class NewOrderSubmittingDisposable(
    private val latestOnNewOrderSubmittingChanged: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        latestOnNewOrderSubmittingChanged.value(false)
    }
}
