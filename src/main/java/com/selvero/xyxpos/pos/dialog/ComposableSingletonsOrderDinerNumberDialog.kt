/*
 * Keeps two composable lambdas as single shared values. One is a semi-bold 30 ssp title in a fixed
 * color. The other previews OrderDinerNumberDialog.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R

internal object ComposableSingletonsOrderDinerNumberDialog {
    /**
     * The color's top byte is FF, so the title is fully opaque.
     */
    @JvmField
    val dinerNumberTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.pos_guests_4),
            color = Color(0xFF19191C),
            fontSize = 30.ssp,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The preview starts at three diners. onConfirm returns true whatever it is given, and
     * onDismiss does nothing.
     */
    @JvmField
    val dinerNumberDialogPreview: @Composable () -> Unit = {
        OrderDinerNumberDialog(
            initialCount = 3,
            onDismiss = {},
            onConfirm = { true },
        )
    }
}
