/*
 * Holds two reusable composable lambdas, a small amount label and a full
 * OrderManualAdditionalFeeDialog filled with two fee entries and empty callbacks. R here is
 * imported from the core module rather than the pos module, so the label string must exist in
 * core's resources.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.order.OrderManualAdditionalFeeUiState

import java.math.BigDecimal

// Shared composable lambdas for the manual additional fee dialog with sample data and no-op callbacks.
@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:function-naming")
internal object `ComposableSingletonsOrderManualAdditionalFeeDialogKt` {
    /**
     * The label text is core's R.string.core_common_amount, drawn at ssp(20).
     */
    internal val feeAmountLabel: @Composable (() -> Unit) =
        { Text(text = stringResource(id = R.string.core_common_amount),
                fontSize = ssp(20),
            ) }

    /**
     * Only the first fee sets maxDiscountAmount (20.0), and the second has a zero amount and
     * relies on the default for that field, so both cases appear. onConfirm ignores its argument
     * and always returns true.
     */
    internal val manualAdditionalFeeDialogPreview: @Composable (() -> Unit) =
        {
            OrderManualAdditionalFeeDialog(
                items = listOf(
                    OrderManualAdditionalFeeUiState(
                        feeId = 1L,
                        label = "包装费",
                        amount = BigDecimal("3.0"),
                        maxAmount = BigDecimal("20.0"),
                    ),
                    OrderManualAdditionalFeeUiState(
                        feeId = 2L,
                        label = "临时附加费",
                        amount = BigDecimal.ZERO,
                    ),
                ),
                onDismiss = {},
                onConfirm = { _ -> true },
            )
        }
}
