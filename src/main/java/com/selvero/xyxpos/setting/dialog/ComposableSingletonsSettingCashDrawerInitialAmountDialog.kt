/*
 * Holds two composable lambdas as top-level values: a dialog title built from a string resource
 * and sized with ssp, and a sample rendering of the cash drawer initial amount dialog with no-op
 * callbacks.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.setting.R
import java.math.BigDecimal

@Suppress("ktlint:standard:function-naming")
internal val cashDrawerInitialAmountTitle =
    @Composable {
        Text(text = stringResource(R.string.setting_current_shift_cash_initial_amount), fontSize = 20.ssp())
    }

@Suppress("ktlint:standard:function-naming")
internal val cashDrawerInitialAmountDialogPreview =
    @Composable {
        // The string constructor keeps exactly one decimal place for the sample amount, which a
        // double literal would not guarantee.
        SettingCashDrawerInitialAmountDialog(
            initialAmount = BigDecimal("100.0"),
            onConfirm = {},
            onDismiss = {},
        )
    }
