package com.selvero.xyxpos.login

import androidx.compose.runtime.Composable

// Preview content for the empty account state.
object `ComposableSingletonsLoginEmptyAccountStateKt` {
    /**
     * onRetry is a no-op, so a retry has no effect here.
     */
    internal val loginEmptyAccountStatePreview: @Composable () -> Unit = {
        LoginEmptyAccountState(
            syncing = false,
            onRetry = {},
        )
    }
}
