package com.selvero.xyxpos.kds

import com.selvero.xyxpos.kds.bean.KdsOrderSelectionUiState
import com.selvero.xyxpos.kds.bean.KdsScreenUiState

/**
 * State is kept as-is only when the revision is unchanged and the display window is still open;
 * otherwise selection, both dialogs and the pending-refresh flag are cleared.
 */
fun KdsScreenUiState.forResume(
    nowMillis: Long,
    revisionChanged: Boolean
): KdsScreenUiState {
    return if (!revisionChanged && canDisplayAt(nowMillis)) {
        this
    } else {
        copy(
            selection = KdsOrderSelectionUiState(),
            quantityDialog = null,
            stageCompletionDialog = null,
            isRefreshPending = false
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
