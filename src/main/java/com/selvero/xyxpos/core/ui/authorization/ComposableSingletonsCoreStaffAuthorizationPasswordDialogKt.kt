package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.runtime.Composable

/**
 * Being an object, its lambda is created once and reused on every composition, not rebuilt.
 */
internal object ComposableSingletonsCoreStaffAuthorizationPasswordDialogKt {
    // Preview content: the password dialog with a sample value and no-op callbacks.
    val passwordDialogPreview: @Composable () -> Unit = {
        CoreStaffAuthorizationPasswordDialog(
            "12",
            null,
            { },
            { },
            { },
            { },
        )
    }
}
