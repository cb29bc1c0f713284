package com.selvero.xyxpos.kds.dialog

import androidx.compose.runtime.Composable

import com.selvero.xyxpos.kds.KdsPickupPreviewData

/**
 * Draws the picker with shared sample data. The busy predicate always returns false, and every
 * handler is a no-op.
 */
internal object `ComposableSingletonsKdsPickupOrderPickerDialogKt` {
    // Preview of the pickup order picker with sample selection data
    internal val pickupOrderPickerDialogPreview: @Composable () -> Unit = {
        KdsPickupOrderPickerDialog(
            state = KdsPickupPreviewData.selection,
            isBusy = { false },
            onChoose = {},
            onDismiss = {},
        )
    }
}
