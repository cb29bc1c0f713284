/*
 * Keeps two composable lambdas as single shared values. One draws the
 * pos_action_cancel_has_payment text in a column at 24 ssp with 34 ssp line height. The other
 * previews OrderCancelPaymentBlockedDialog.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R

internal object ComposableSingletonsOrderCancelPaymentBlockedDialog {
    @JvmField
    val cancelPaymentBlockedMessage: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.pos_action_cancel_has_payment),
            fontSize = 24.ssp,
            lineHeight = 34.ssp,
        )
    }

    /**
     * Both callbacks are empty, so the preview's buttons do nothing.
     */
    @JvmField
    val cancelPaymentBlockedDialogPreview: @Composable () -> Unit = {
        OrderCancelPaymentBlockedDialog(
            onDismiss = {},
            onHandlePayment = {},
        )
    }
}
