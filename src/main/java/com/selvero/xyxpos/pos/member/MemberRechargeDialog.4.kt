package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogHeader
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberRechargeActivityAmountUiState
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState

@Composable
private fun MemberRechargeHeader(
    onBack: () -> Unit,
    loading: Boolean,
) {
    // Back is disabled while a recharge is in progress.
    CoreDialogHeader(
        title = stringResource(R.string.pos_balance_top_up),
        onBack = onBack,
        backEnabled = !loading,
        height = 101.dp,
        titleStartPadding = 42.dp,
        closeIconSize = 24.dp,
        titleFontSize = 32,
        titleFontWeight = FontWeight.Medium,
        dividerColor = Color(0xFFE4E4E4),
    )
}

/**
 * Builds the scrolling left column in a fixed order: member summary, balance, the optional
 * activity section, then payment methods. selectedPaymentId is nullable, so no payment method may
 * be selected yet.
 */
@Composable
private fun MemberRechargeLeftPanel(
    modifier: Modifier,
    memberName: String,
    memberPhone: String,
    memberLevelName: String,
    memberBalanceText: String,
    activityAmounts: List<MemberRechargeActivityAmountUiState>,
    selectedActivityId: String,
    paymentMethods: List<MemberRechargePaymentMethodUiState>,
    paymentLoading: Boolean,
    selectedPaymentId: Long?,
    submitting: Boolean,
    onActivitySelected: (MemberRechargeActivityAmountUiState) -> Unit,
    onPaymentSelected: (MemberRechargePaymentMethodUiState) -> Unit,
) {
    // The scroll modifier comes before the padding, so the padding belongs to the scrolled content
    // and moves with it instead of forming a fixed inset. The caller's modifier comes first, so
    // its size bounds set the scroll viewport.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.sdp(), vertical = 30.sdp()),
        verticalArrangement = Arrangement.spacedBy(16.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        MemberRechargeMemberSummaryCard(
            memberName = memberName,
            memberPhone = memberPhone,
            memberLevelName = memberLevelName,
        )
        MemberRechargeBalanceCard(memberBalanceText = memberBalanceText)
        // The activity section is only shown when there are recharge activities.
        if (activityAmounts.isNotEmpty()) {
            Text(
                text = stringResource(R.string.pos_select_top_up_activity),
                color = Color(0xFF19191C),
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 12.sdp()),
            )
            // submitting is passed to both the activity and payment sections so both see the same
            // in-progress state.
            MemberRechargeActivitySection(
                activityAmounts = activityAmounts,
                selectedActivityId = selectedActivityId,
                submitting = submitting,
                onActivitySelected = onActivitySelected,
            )
        }
        // The payment section has no emptiness check and is always shown, so the grid itself must
        // handle an empty list and the paymentLoading state.
        Text(
            text = stringResource(R.string.pos_select_top_up_payment_method),
            color = Color(0xFF19191C),
            fontSize = 22.ssp(),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(top = 12.sdp()),
        )
        MemberRechargePaymentGrid(
            paymentMethods = paymentMethods,
            paymentLoading = paymentLoading,
            selectedPaymentId = selectedPaymentId,
            submitting = submitting,
            onPaymentSelected = onPaymentSelected,
        )
    }
}
@Composable
private fun MemberRechargeBalanceCard(memberBalanceText: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(76.sdp())
            .background(Color(0xFFFFF5EE), RoundedCornerShape(9.sdp()))
            .padding(horizontal = 16.sdp()),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource(R.string.pos_balance),
            color = Color(0xFF19191C),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Bold,
        )
        // This weighted Box takes all free width in the Row, which pushes the balance value to the
        // far end even though the Row arranges from the start.
        Box(modifier = Modifier.weight(1f))
        // A blank balance is shown as "0".
        Text(
            text = memberBalanceText.ifBlank { "0" },
            color = Color(0xFFFF5C00),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Bold,
        )
    }
}
