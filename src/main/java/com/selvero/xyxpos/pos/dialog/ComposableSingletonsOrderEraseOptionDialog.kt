/*
 * Keeps each piece of the rounding-rules dialog as a composable lambda stored in a field, so each
 * is built once and reused as a value. One lambda draws the heading. Another renders
 * OrderEraseOptionDialogContent with two fixed options. The outermost one places BaseDialog inside
 * a tinted, padded Box and passes the content lambda to it as the body. The only link between the
 * fields is that reference, which is read when the outer lambda runs, and every callback is empty.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderEraseOptionUiState

import java.math.BigDecimal

// Shared composable lambdas for the order erase option dialog with sample data and no-op callbacks.
@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:function-naming")
internal object `ComposableSingletonsOrderEraseOptionDialogKt` {
    /**
     * The heading text comes from R.string.pos_rounding_rules in the pos module's resources, drawn
     * at ssp(30) in semi-bold, and the color literal has alpha FF, so it is fully opaque.
     */
    internal val roundingRulesTitle: @Composable (() -> Unit) =
        { Text(text = stringResource(id = R.string.pos_rounding_rules),
                fontSize = ssp(30),
                color = Color(0xFF19191C),
                fontWeight = FontWeight.SemiBold,
            ) }

    /**
     * The two options cover both signs: the selected first one holds 0.03 negated to -0.03,
     * matching its "-$ 0.03" text, and the second holds a positive 0.02. The second omits selected
     * and so takes the constructor default. The "\$" escape keeps Kotlin from reading $ as a
     * string template.
     */
    internal val eraseOptionDialogContent: @Composable (() -> Unit) =
        {
            OrderEraseOptionDialogContent(
                options = listOf(
                    OrderEraseOptionUiState(
                        id = 1L,
                        ruleText = "抹零",
                        label = "向下抹零 - 精度 \$0.05",
                        description = "向下抹零",
                        precisionValueText = "\$0.05",
                        expectedEraseAmount = BigDecimal("0.03").negate(),
                        expectedEraseAmountText = "-\$ 0.03",
                        selected = true,
                    ),
                    OrderEraseOptionUiState(
                        id = 2L,
                        ruleText = "现金抹零",
                        label = "四舍五入 - 精度 \$0.10",
                        description = "四舍五入",
                        precisionValueText = "\$0.10",
                        expectedEraseAmount = BigDecimal("0.02"),
                        expectedEraseAmountText = "\$ 0.02",
                    ),
                ),
                onDismiss = {},
                onOptionSelected = {},
                onEraseClear = {},
            )
        }

    /**
     * The backdrop color 0x66221D1F has alpha 0x66, which is 102/255 or about 40% opacity, so the
     * tint is translucent, and sdp(60) pads the dialog away from its edges.
     */
    internal val eraseOptionDialogPreview: @Composable (() -> Unit) =
        { Box(modifier = Modifier
                .background(color = Color(0x66221D1F))
                .padding(sdp(60)),) {
            // BaseDialog gets a max width of 720, a corner radius of 24 and a white
            // ColorBackground, with an empty dismiss callback, and renders eraseOptionDialogContent as
            // its content.
            BaseDialog(onDismiss = {}, config = BaseDialogConfig(maxWidthDp = 720f, cornerRadiusDp = 24f, background = DialogBackground.ColorBackground(color = Color.White)), content = eraseOptionDialogContent)
        } }
}
