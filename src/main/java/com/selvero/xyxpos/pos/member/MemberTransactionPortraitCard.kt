/*
 * Renders one member transaction as a portrait card: label and value rows, then a wrapping row of
 * action buttons, then a divider. Labels come from string resources and values from the record,
 * with resource ids preferred over raw text where both exist. An action click reports only its
 * action type through the caller's callback.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRowActionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRowActionUiState

/**
 * The caller's modifier is applied before the card's full width and 20 sdp padding, so any padding
 * the caller adds sits outside that inset.
 */
@Composable
internal fun MemberTransactionPortraitCard(
    record: MemberTransactionRecordUiState,
    modifier: Modifier = Modifier,
    onActionClick: (MemberTransactionRowActionType) -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(20.sdp()),
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
    ) {
        // Rows appear in this list's order, so fields are added or moved here. Payment method
        // shows the localized resource when payMethodResId is set and the raw payMethod text when
        // it is null.
        listOf(
            R.string.pos_trading_hours to record.transactionTime,
            R.string.pos_transaction_type to stringResource(record.transactionType.labelResId),
            R.string.pos_member_name to record.memberName,
            R.string.pos_mobile_phone_number to record.phone,
            R.string.pos_member_number to record.memberCode,
            R.string.pos_payment_method to (record.payMethodResId?.let { stringResource(id = it) } ?: record.payMethod),
            R.string.pos_top_up_balance_change_amount to record.topUpBalanceChangeAmount,
            R.string.pos_gift_balance_change_amount to record.giftBalanceChangeAmount,
            R.string.pos_member_points_change to record.pointsChangeAmount,
        ).forEach { (labelResId, value) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.sdp()),
            ) {
                // The 0.45 and 0.55 weights split the width left after the 16 sdp gap, so long
                // values wrap within their share.
                Text(
                    text = stringResource(labelResId),
                    modifier = Modifier.weight(0.45f),
                    color = Color(0xFF667085),
                    fontSize = 24.ssp(),
                    lineHeight = 32.ssp(),
                )
                Text(
                    text = value,
                    modifier = Modifier.weight(0.55f),
                    color = Color(0xFF101828),
                    fontSize = 24.ssp(),
                    lineHeight = 32.ssp(),
                )
            }
        }

        // Buttons wrap to new lines when they don't fit, and an empty actions list leaves this row
        // without buttons.
        CoreAdaptiveFlowRow(
            horizontalArrangement = Arrangement.spacedBy(16.sdp()),
        ) {
            record.actions.forEach { action: MemberTransactionRowActionUiState ->
                val actionText = action.textResId?.let { stringResource(id = it) } ?: action.text
                // Keyed on the callback and the action, the lambda stays the same instance across
                // recompositions until either one changes.
                val onClick = remember(onActionClick, action) {
                    { onActionClick(action.actionType) }
                }
                MemberTransactionActionButton(
                    text = actionText,
                    onClick = onClick,
                )
            }
        }
        HorizontalDivider(color = Color(0xFFE5E7EB))
    }
}
