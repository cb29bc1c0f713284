package com.selvero.xyxpos.pos.dialog

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderQrisPaymentDialogUiState
import java.math.BigDecimal

/**
 * Sample UI states for dialog previews only.
 */
object OrderPaymentDialogPreviewData {

    /**
     * The amount is built from the string "12.5", so it stays exactly 12.5 rather than a binary
     * double approximation.
     */
    val qrisState = OrderQrisPaymentDialogUiState(
        titleResId = R.string.pos_qris_payment,
        merchantName = "QRIS Merchant Demo",
        paymentLabel = "QRIS",
        amount = BigDecimal("12.5"),
        qrCodeUrl = "https://example.com/qris/payment/demo",
        isPaid = false,
    )

    /**
     * The CDCP sample sets paymentChannelCode and a core title resource. The QRIS sample relies on
     * the state's default channel code.
     */
    val cdcpState = OrderQrisPaymentDialogUiState(
        titleResId = com.selvero.xyxpos.core.R.string.core_common_cdcp_payment,
        paymentChannelCode = PaymentChannelCode.CDCP_V1,
        merchantName = "Demo Store",
        paymentLabel = "CDCP",
        amount = BigDecimal("12.5"),
        qrCodeUrl = "",
        isPaid = false,
    )
}
