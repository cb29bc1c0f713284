/*
 * Renders revoked payments as a titled block, or nothing when the list is empty. A full-width
 * header sits above a padded column. In that column each row shows a fixed refunded tag, the row's
 * label and its amount text. Rows appear in list order.
 */
package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import com.selvero.xyxpos.pos.bean.order.OrderReceivedPaymentUiState

@Composable
fun OrderRevokedPaymentsSection(
    rows: List<OrderReceivedPaymentUiState>,
    modifier: Modifier = Modifier
) {
    // Returning early keeps the header from showing with no rows beneath it.
    if (rows.isEmpty()) return

    Column(modifier = modifier.fillMaxWidth()) {
        // The header text spans the full width, so its background band reaches both edges.
        Text(
            text = stringResource(R.string.pos_revoked_payments),
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFFF7EC))
                .padding(horizontal = sdp(24), vertical = sdp(15)),
            color = Color(0xFF1A1C1E),
            fontSize = ssp(32),
            lineHeight = ssp(48),
            fontWeight = FontWeight.Medium
        )
        // Spacing is set once on the column rather than per row, so gaps appear only between rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = sdp(24), vertical = sdp(12)),
            verticalArrangement = Arrangement.spacedBy(sdp(15))
        ) {
            rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Every row gets the same refunded tag, and nothing in the row state changes
                    // it.
                    Text(
                        text = stringResource(R.string.pos_payment_refunded),
                        modifier = Modifier
                            .background(Color(0xFFD9D9D9), RoundedCornerShape(sdp(2)))
                            .padding(horizontal = sdp(4), vertical = sdp(3)),
                        color = Color.Black,
                        fontSize = ssp(12),
                        lineHeight = ssp(18)
                    )
                    // Weight 1f lets the label take the remaining width, which pushes the amount
                    // to the right edge.
                    Text(
                        text = row.label,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF1A1C1E),
                        fontSize = ssp(20),
                        lineHeight = ssp(30)
                    )
                    // The amount is shown as the given text, with no number formatting done here.
                    Text(
                        text = row.amountText,
                        color = Color(0xFF19191C),
                        fontSize = ssp(20),
                        lineHeight = ssp(30),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
