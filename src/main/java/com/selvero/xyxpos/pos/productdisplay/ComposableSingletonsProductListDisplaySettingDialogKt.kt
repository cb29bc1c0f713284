package com.selvero.xyxpos.pos.productdisplay

import androidx.compose.runtime.Composable

/**
 * Keeps one shared composable lambda instance rather than building one per call.
 */
object `ComposableSingletonsProductListDisplaySettingDialogKt` {
    // Shows the dialog with a fixed preference and no-op callbacks.
    internal val `lambda$1041822987`: @Composable () -> Unit = {
        ProductListDisplaySettingDialog(
            ProductListDisplayPreference(5, true),
            {},
            {}
        )
    }
}
