/*
 * Lays out one row with an ordered-count label on the left and, on the right, a total label, the
 * item amount and an optional struck-through original amount. All texts arrive already formatted,
 * so this composable only arranges and styles them.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreMoneyText

@Composable
internal fun OrderDishAmountSummary(
    orderedCountText: String,
    itemAmountText: String,
    originalAmountText: String?,
    modifier: Modifier = Modifier
) {
    // Weights of 1 and 2.4 give the amount group about 71% of the row width (2.4 / 3.4) and the
    // count about 29%.
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = orderedCountText,
            modifier = Modifier.weight(1f),
            color = Color(0xFF7A7A7A),
            fontSize = 22.ssp()
        )
        // FlowRow lets the total label and amounts wrap onto a further line when space runs out,
        // keeps them pushed to the end with 10 sdp gaps, and leaves 4 sdp between wrapped lines.
        FlowRow(
            modifier = Modifier.weight(2.4f),
            horizontalArrangement = Arrangement.spacedBy(10.sdp(), Alignment.End),
            verticalArrangement = Arrangement.spacedBy(4.sdp())
        ) {
            // Each child centres itself vertically within its flow line, because the 22, 24 and 18
            // ssp texts differ in height.
            Text(
                text = stringResource(R.string.core_common_total_2),
                modifier = Modifier.align(Alignment.CenterVertically),
                color = Color(0xFF7A7A7A),
                fontSize = 22.ssp()
            )
            // The item amount is the largest and boldest text here, in orange, so it stands out
            // from the grey labels.
            CoreMoneyText(
                text = itemAmountText,
                modifier = Modifier.align(Alignment.CenterVertically),
                color = Color(0xFFFF5C00),
                fontSize = 24.ssp(),
                fontWeight = FontWeight.SemiBold
            )
            // The original amount is drawn only when it is non-null, so rows without a separate
            // original price show just the total.
            originalAmountText?.let {
                CoreMoneyText(
                    text = it,
                    modifier = Modifier.align(Alignment.CenterVertically),
                    color = Color(0xFF9C9C9C),
                    fontSize = 18.ssp(),
                    textDecoration = TextDecoration.LineThrough
                )
            }
        }
    }
}
