/*
 * Holds one composable lambda that is created once with a fixed key and draws
 * SelfQrisPaymentDialog from fixed demo values, so the dialog renders without live data. The cast
 * to a function of a Composer and an Int lets callers invoke it directly, and the unchecked
 * warning is suppressed for that cast.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.selforder.bean.SelfQrisPaymentUiState

internal object `ComposableSingletonsSelfQrisPaymentDialogKt` {
    // Sample payment dialog with a demo state and no-op callbacks.
    @Suppress("UNCHECKED_CAST")
    internal val qrisPaymentDialogPreview: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1754043582,
        false,
    ) @Composable {
        // The three empty lambdas fill the dialog's callback parameters by position, so no
        // interaction has any effect.
        SelfQrisPaymentDialog(
            SelfQrisPaymentUiState(
                title = CoreText.raw("扫码支付"),
                shopName = "Demo Store",
                amountText = "$ 12.40",
                qrContent = "https://example.com/pay/123",
                loading = false,
            ),
            {},
            {},
            {},
        )
    } as Function2<Composer, Int, Unit>
}
