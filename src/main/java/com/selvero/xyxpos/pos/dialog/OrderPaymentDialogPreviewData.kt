/*
 * Provides fixed OrderQrisPaymentDialogUiState samples for previews, one for each payment type.
 */
package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.math.BigDecimal

object OrderPaymentDialogPreviewData {

    val qrisState = OrderQrisPaymentDialogUiState(
        titleResId = R.string.pos_qris_payment,
        shopName = "QRIS Merchant Demo",
        payName = "QRIS",
        amount = BigDecimal("12.5"),
        qrContent = "https://example.com/qris/payment/demo",
    )

    /**
     * This sample sets channelCode to CDCP_V1 and uses a title from the core module's resources,
     * unlike qrisState.
     */
    val cdcpState = OrderQrisPaymentDialogUiState(
        titleResId = com.selvero.xyxpos.core.R.string.core_common_cdcp_payment,
        channelCode = PaymentChannelCode.CDCP_V1,
        shopName = "Demo Store",
        payName = "CDCP",
        amount = BigDecimal("12.5"),
        qrContent = "",
    )
}
