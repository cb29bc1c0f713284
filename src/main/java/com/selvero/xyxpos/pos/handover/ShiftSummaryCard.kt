/*
 * Draws a white rounded card with one row of metric tiles. Each tile shows a title above a
 * one-line amount, and optional operator symbols sit between the tiles so the row reads like an
 * equation. ShiftSummaryCard takes metrics and operators as parallel lists: the operator at index
 * i is drawn right after metric i. The private preview shows this with three metrics joined by two
 * operators.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftSummaryMetricUiState

/**
 * Operators are matched to metrics only by position. Operators beyond metrics.size are never
 * drawn, and if there are fewer, the trailing tiles get no symbol. An empty metrics list still
 * draws the padded white card at its minimum height.
 */
@Composable
fun ShiftSummaryCard(
    metrics: List<ShiftSummaryMetricUiState>,
    operators: List<String>,
) {
    Surface(
        modifier = Modifier.heightIn(min = sdp(228)),
        shape = RoundedCornerShape(sdp(10)),
        color = Color.White,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = sdp(20),
                    top = sdp(32),
                    end = sdp(20),
                    bottom = sdp(34),
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every tile has weight 1f, so tiles split evenly whatever width the fixed-width
            // operator boxes leave. For example, with three metrics and two operators, 220 sdp
            // goes to the operators and the rest is divided into thirds.
            metrics.forEachIndexed { index, item ->
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = sdp(162)),
                    shape = RoundedCornerShape(sdp(10)),
                    color = Color(0xFFFFF5EE),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = item.titleResId?.let { stringResource(it) } ?: item.title,
                            color = Color(0xFF4A5565),
                            fontSize = ssp(24),
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(modifier = Modifier.height(sdp(24)))
                        // The amount gets a font range of 24 to 36 ssp, a single line and the full
                        // tile width, so its size is bounded even for long amounts such as
                        // currency values.
                        CoreAutoSizeText(
                            text = item.amountText,
                            color = Color(0xFF19191C),
                            maxFontSize = ssp(36),
                            minFontSize = ssp(24),
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
                // Operator symbol shown after the metric, when one exists for this position
                if (index < operators.size) {
                    // A fixed 110 sdp width keeps every operator slot the same size whatever the
                    // symbol's length. Otherwise the weighted tiles beside different symbols would
                    // end up with unequal widths.
                    Box(
                        modifier = Modifier.width(sdp(110)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = operators[index],
                            color = Color.Black,
                            fontSize = ssp(36),
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }
    }
}

@Preview(name = "Phone Portrait", device = "spec:width=1500dp,height=2000dp,dpi=440")
@Composable
private fun ShiftSummaryCardPreview() {
    OrderSystemTheme {
        // The preview has three metrics and two operators. Index 0 is followed by "+" and index 1
        // by "=". Index 2 fails the index < operators.size check (2 < 2), so the last tile ends
        // the row with no symbol.
        ShiftSummaryCard(
            metrics = listOf(
                ShiftSummaryMetricUiState("", "145", R.string.shift_tasks),
                ShiftSummaryMetricUiState("", "￥4000.50", R.string.net_recharges_captial_rmb),
                ShiftSummaryMetricUiState("", "￥3000.00", R.string.cash_rmb),
            ),
            operators = listOf("+", "="),
        )
    }
}
