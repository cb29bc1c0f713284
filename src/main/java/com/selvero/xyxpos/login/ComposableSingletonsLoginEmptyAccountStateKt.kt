package com.selvero.xyxpos.login

import androidx.compose.runtime.Composable

// Preview content for the empty account state.
object `ComposableSingletons$LoginEmptyAccountStateKt` {
    /**
     * compactRequested is a no-op, so a compact request has no effect here.
     */
    internal val `lambda$-1546506567`: @Composable () -> Unit = {
        LoginEmptyAccountState(
            compactMode = false,
            compactRequested = {},
        )
    }
}
