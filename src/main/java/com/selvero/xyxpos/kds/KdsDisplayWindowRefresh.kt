package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.coroutine.launchIsolated

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import com.selvero.xyxpos.kds.bean.KdsOrderSelectionUiState
import com.selvero.xyxpos.kds.bean.KdsScreenUiState

class KdsDisplayWindowRefresh(
    private val scope: CoroutineScope,
    private val onExpired: () -> Unit,
    private val nowMillis: () -> Long = System::currentTimeMillis,
    private val awaitDelay: suspend (Long) -> Unit = { delay(it) }
) {
    private var pending: Job? = null

    fun schedule(validUntilMillis: Long) {
        // At most one expiry is ever pending, so a new schedule replaces the previous one.
        cancel()
        // Long.MAX_VALUE means the window never expires.
        if (validUntilMillis == Long.MAX_VALUE) return
        pending = scope.launchIsolated {
            // Wake up one millisecond after the window has ended.
            val waitMillis = (validUntilMillis - nowMillis()).coerceAtLeast(0L) + 1L
            awaitDelay(waitMillis)
            onExpired()
        }
    }

    fun cancel() {
        pending?.cancel()
        pending = null
    }
}

/**
 * State is kept as-is only when the revision is unchanged and the display window is still open;
 * otherwise selection, both dialogs and the running-action flag are cleared.
 */
fun KdsScreenUiState.forResume(
    nowMillis: Long,
    revisionChanged: Boolean
): KdsScreenUiState {
    return if (!revisionChanged && canDisplayAt(nowMillis)) {
        this
    } else {
        copy(
            orderSelectionState = KdsOrderSelectionUiState(),
            quantityDialogState = null,
            stageCompletionDialogState = null,
            actionRunning = false
        )
    }
}

fun KdsScreenUiState.canDisplayAt(
    nowMillis: Long
): Boolean {
    // The boundary is inclusive, so a state is still shown at exactly
    // displayWindowValidUntilMillis.
    return nowMillis <= displayWindowValidUntilMillis
}
