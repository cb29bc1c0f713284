package com.selvero.xyxpos.pos.productdisplay

import androidx.compose.runtime.Composable

/**
 * Keeps one shared composable lambda instance rather than building one per call.
 */
object `ComposableSingletonsProductListDisplaySettingDialogKt` {
    // Shows the dialog with a fixed preference and no-op callbacks.
    internal val displaySettingDialogPreview: @Composable () -> Unit = {
        ProductListDisplaySettingDialog(
            ProductListDisplayPreference(5, true),
            {},
            {}
        )
    }
}
