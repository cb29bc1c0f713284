/*
 * Holds one composable lambda that previews the payment terminal info dialog. The lambda fills a
 * PaymentTerminalInfoDialogUiState with four sample strings and a list of three sample entries,
 * then passes it to the dialog along with an empty callback.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.setting.bean.payment.PaymentTerminalInfoDialogUiState

/**
 * The lambda itself is created once, but the sample state object is built anew each time the
 * lambda runs. Its arguments are passed by position, so reordering the state constructor's String
 * parameters would quietly move these texts into different fields.
 */
internal object `ComposableSingletonsPaymentTerminalInfoDialogKt` {
    // Preview content: the dialog with sample terminal info and a no-op dismiss callback
    val paymentTerminalInfoDialogPreview: @Composable () -> Unit = {
        PaymentTerminalInfoDialog(
            PaymentTerminalInfoDialogUiState(
                "\u652f\u4ed8\u7ec8\u7aef\u914d\u7f6e",
                "Front desk EDC",
                "\u9700\u8981\u652f\u4ed8\u7ec8\u7aef SDK \u6216\u540e\u7aef\u914d\u7f6e\u63a5\u53e3",
                "\u5f53\u524d\u7248\u672c\u5df2\u4fdd\u7559\u652f\u4ed8\u7ec8\u7aef\u5165\u53e3\u548c\u8be6\u60c5\u53cd\u9988\uff0c\u4f46\u4e0d\u80fd\u4f2a\u9020\u771f\u5b9e\u6536\u6b3e\u7ec8\u7aef\u914d\u7f6e\u3002",
                listOf(
                    "\u7ec8\u7aef\u8bbe\u5907\u53d1\u73b0\u6216\u7ed1\u5b9a\u534f\u8bae",
                    "\u652f\u4ed8\u901a\u9053\u53c2\u6570\u548c\u5bc6\u94a5\u4e0b\u53d1\u63a5\u53e3",
                    "\u6536\u6b3e\u3001\u64a4\u9500\u3001\u9000\u6b3e\u56de\u8c03 SDK"
                )
            ),
            {}
        )
    }
}
