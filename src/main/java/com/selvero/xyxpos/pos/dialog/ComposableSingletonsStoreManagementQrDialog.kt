/*
 * Provides two preview lambdas. The first renders the QR dialog content alone, with a QR image
 * built from a fixed sample URL string. The second wraps that same content lambda in BaseDialog,
 * so both previews show the same image. The dialog size is chosen from LocalComposeWindowMetrics,
 * which is read separately for width and height, and dismissing the dialog has no effect.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.payment.rememberQrImageBitmap

internal val storeManagementQrDialogContentPreview: @Composable (() -> Unit) = @Composable {
    // The image is built through rememberQrImageBitmap with the second argument 0x300.
    val qrImage = rememberQrImageBitmap(
        "https://mobile.store.example/login",
        0x300
    )
    // The trailing empty lambda is passed by position, so any action inside the content does
    // nothing.
    StoreManagementQrDialogContent(
        qrBitmap = qrImage,
        {
        }
    )
}

// Preview dialog sized for portrait or landscape windows.
internal val storeManagementQrDialogPreview: @Composable (() -> Unit) = @Composable {
    BaseDialog(
        onDismiss = ({
        }
        ),
        config = BaseDialogConfig(
            widthDp = if ((LocalComposeWindowMetrics.current
                    .isPortrait)) {
                // Portrait windows get 700 by 1240 dp, and landscape windows get 1728 by 972 dp.
                700F
            } else {
                1728F
            },
            heightDp = if ((LocalComposeWindowMetrics.current
                    .isPortrait)) {
                1240F
            } else {
                972F
            },
            background = (DialogBackground.ColorBackground(
                color = (Color.White)
            )
                    )
        ),
        content = storeManagementQrDialogContentPreview
    )
}
