/*
 * Keeps Compose content lambdas for the front-pay confirmation dialog as stored values: a centered
 * orange heading text and a preview built from a sample state.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfFrontPayConfirmUiState

internal object ComposableSingletonsSelfFrontPayConfirmDialog {
    /**
     * The string comes from the selforder module's resources, and vertical padding 16 and font
     * size 26 are scaled through sdp and ssp.
     */
    internal val payAtCounterText: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.self_pay_at_counter),
            modifier = Modifier.padding(vertical = sdp(16)),
            textAlign = TextAlign.Center,
            color = Color(0xFFFF5C00),
            fontWeight = FontWeight.Normal,
            fontSize = ssp(26),
        )
    }

    /**
     * The sample state gives a take number and an amount as a preformatted string with its
     * currency sign.
     */
    internal val frontPayConfirmPreview: @Composable () -> Unit = {
        SelfFrontPayConfirmDialog(
            uiState = SelfFrontPayConfirmUiState(
                takeNo = "D102030",
                amountText = "$ 12.40",
            ),
            onDismiss = {},
            onConfirm = {},
        )
    }
}
