/*
 * Holds two composable lambdas that show the cash float dialog with fixed sample input. The first
 * renders MenuCashFloatDialogContent alone. The second passes that same lambda as the content of
 * BaseDialog, at 661 dp wide on a white background.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

internal object `ComposableSingletonsMenuCashFloatDialogKt` {
    /**
     * The amount state is wrapped in remember, so it survives recomposition and starts as the text
     * "100.00". All four callbacks are empty, so any action in the content changes nothing.
     */
    internal val cashFloatDialogContentPreview: @Composable () -> Unit =
            {
                MenuCashFloatDialogContent(
                        remember { mutableStateOf("100.00") },
                        {},
                        {},
                        {},
                        {}
                )
            }

    // Dialog shell hosting the cash float content above
    internal val cashFloatDialogPreview: @Composable () -> Unit =
            {
                BaseDialog(
                        {},
                        config = BaseDialogConfig(
                                widthDp = 661.0f,
                                background = DialogBackground.ColorBackground(Color.White)
                        ),
                        content = cashFloatDialogContentPreview
                )
            }
}
