/*
 * Supplies two fixed calls of OpenDeskCancelDialog, each with empty callbacks.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable

internal object `ComposableSingletonsOpenDeskCancelDialogKt` {
    /**
     * The trailing parameter is left at its default.
     */
    internal val openDeskCancelDialogPreview: @Composable () -> Unit =
            {
                OpenDeskCancelDialog(
                        "A-01",
                        {},
                        {}
                )
            }

    /**
     * Passes an empty label and sets the trailing flag to true.
     */
    internal val quickOrderCancelDialogPreview: @Composable () -> Unit =
            {
                OpenDeskCancelDialog(
                        "",
                        {},
                        {},
                        true
                )
            }
}
