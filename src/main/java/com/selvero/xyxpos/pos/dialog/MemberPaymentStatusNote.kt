/*
 * Shows a rounded note that explains why member payment cannot go ahead. It picks one message per
 * MemberPaymentAvailability value, and draws nothing for READY. LOADING gets a grey background and
 * grey text. Every other non-ready state gets a light red background with red text, and
 * INSUFFICIENT adds a second grey hint line.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.MemberPaymentAvailability

/**
 * shortageText is read only in the INSUFFICIENT case, where it fills the format string as is, so
 * callers must pass it already formatted.
 */
@Composable
fun MemberPaymentStatusNote(
    status: MemberPaymentAvailability,
    shortageText: String
) {
    // The when is an expression with no else branch, so a new status value stops this from
    // compiling until it gets a message. READY returns before any layout is emitted.
    val message = when (status) {
        // Nothing to show when member payment can go ahead
        MemberPaymentAvailability.READY -> return
        MemberPaymentAvailability.SELECT_MEMBER -> stringResource(R.string.pos_please_select_a_member)
        MemberPaymentAvailability.LOADING -> stringResource(R.string.pos_member_payment_balance_loading)
        MemberPaymentAvailability.DISABLED -> stringResource(R.string.pos_member_payment_disabled_reason)
        MemberPaymentAvailability.UNAVAILABLE -> stringResource(R.string.pos_member_payment_balance_unavailable)
        MemberPaymentAvailability.INVALID_AMOUNT -> stringResource(R.string.pos_please_enter_a_valid_amount)
        MemberPaymentAvailability.INSUFFICIENT -> stringResource(
            R.string.pos_member_payment_shortage_format,
            shortageText
        )
    }
    // This one flag sets both the background and the main text color, so loading looks neutral
    // rather than like an error.
    val isLoading = status == MemberPaymentAvailability.LOADING
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (isLoading) Color(0xFFF4F4F5) else Color(0xFFFFF1EF),
                shape = RoundedCornerShape(10.sdp)
            )
            .padding(14.sdp),
        verticalArrangement = Arrangement.spacedBy(6.sdp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = message,
            color = if (isLoading) Color(0xFF6C7278) else Color(0xFFB42318),
            fontSize = 16.ssp,
            fontWeight = FontWeight.SemiBold
        )
        // The partial-payment hint appears only for a shortfall, placed 6.sdp below the shortage
        // message.
        if (status == MemberPaymentAvailability.INSUFFICIENT) {
            Text(
                text = stringResource(R.string.pos_member_payment_partial_payment_hint),
                color = Color(0xFF6C7278),
                fontSize = 16.ssp
            )
        }
    }
}
