package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState
import com.selvero.xyxpos.pos.order.PaymentMethodSelectionCard

// Payment method grid of the member recharge dialog: a loading indicator until the
// methods are loaded, an empty-state message, or rows of payment method cards, three per row.
@Composable
private fun MemberRechargePaymentGrid(
    list: List<MemberRechargePaymentMethodUiState>,
    isLoaded: Boolean,
    selectedId: Long?,
    isProcessing: Boolean,
    onSelect: (MemberRechargePaymentMethodUiState) -> Unit
) {
    // Checked before emptiness so a list that has not loaded yet shows the loader, not the empty
    // message.
    if (!isLoaded) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.sdp()),
            contentAlignment = Alignment.TopStart,
        ) {
            CoreContentLoadingView(backgroundColor = Color.White)
        }
        return
    }
    if (list.isEmpty()) {
        Text(
            text = stringResource(R.string.pos_no_top_up_methods_available),
            color = Color(0xFF9CA3AF),
            fontSize = 16.ssp(),
        )
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(15.sdp())) {
        val columns = 3
        // Rounds up so a partial last row still gets drawn: 7 methods give (7 + 2) / 3 = 3 rows,
        // the last holding one card.
        val rows = (list.size + columns - 1) / columns
        repeat(rows) { rowIndex ->
            val start = rowIndex * columns
            // Caps the last row at the list size: with 7 methods, row 2 runs from 6 to 7 instead
            // of 9.
            val end = (start + columns).coerceAtMost(list.size)
            // IntrinsicSize.Min with fillMaxHeight on each card stretches every card in the row to
            // the height of the tallest one, so a card with a longer label does not leave its
            // neighbours shorter.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                for (i in start until end) {
                    val item = list[i]
                    // A null selectedId matches no card, and all cards are disabled while
                    // processing.
                    PaymentMethodSelectionCard(
                        paymentMethodType = item.paymentMethodType,
                        label = item.label,
                        iconUrl = item.iconUrl,
                        selected = selectedId == item.id,
                        enabled = !isProcessing,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        labelResId = item.labelResId,
                        onClick = remember(onSelect, item) { { onSelect(item) } },
                    )
                }
                // Fill the last row with empty cells so the cards keep the same width
                repeat(columns - (end - start)) {
                    Spacer(modifier = Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
}
