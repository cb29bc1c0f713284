package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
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
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverBusinessSummaryUiState

// Business summary card: a formula row of metrics and operators next to the settled order count.
@Composable
fun ShiftHandoverBusinessSummaryCard(
    state: ShiftHandoverBusinessSummaryUiState,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier.heightIn(min = 312.sdp()),
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = 2.sdp()
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.sdp()),
            verticalArrangement = Arrangement.spacedBy(16.sdp()),
            horizontalAlignment = Alignment.Start
        ) {
            // A string resource id takes precedence. The plain title is used only when titleResId
            // is null.
            ShiftHandoverSectionTitleItem(
                state.titleResId?.let { stringResource(it) } ?: state.title
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 190.sdp()),
                horizontalArrangement = Arrangement.spacedBy(20.sdp()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the formula panel all row width left after the fixed 400.sdp
                // settled-orders panel and the 20.sdp gap.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 190.sdp()),
                    shape = shiftHandoverCardShape(),
                    color = shiftHandoverLightOrangeColor
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 33.sdp(), top = 33.sdp(), end = 33.sdp(), bottom = 49.sdp()),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each metric gets weight 1f, so metrics share equally the width left
                        // after the operators take their natural size. For example, three metrics
                        // in 900.sdp of free space get 300.sdp each.
                        state.metrics.forEachIndexed { index, metric ->
                            ShiftHandoverFormulaMetricItem(
                                metric = metric,
                                modifier = Modifier.weight(1f)
                            )
                            // Operator i is drawn after metric i, so N metrics need N-1 operators.
                            // With N or more operators, one trails the last metric and any beyond
                            // N are never shown. With fewer, the last metrics stand without an
                            // operator.
                            if (index < state.operators.size) {
                                ShiftHandoverFormulaOperatorItem(
                                    state.operators[index]
                                )
                            }
                        }
                    }
                }

                // This fixed width keeps the order count panel the same size however many metrics
                // the formula holds.
                Surface(
                    modifier = Modifier
                        .width(400.sdp())
                        .heightIn(min = 190.sdp()),
                    shape = shiftHandoverCardShape(),
                    color = shiftHandoverLightOrangeColor
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 33.sdp(), top = 33.sdp(), end = 33.sdp(), bottom = 49.sdp()),
                        verticalArrangement = Arrangement.spacedBy(12.sdp()),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = stringResource(R.string.pos_settled_orders),
                            color = Color(0xFF4A5565),
                            fontSize = 24.ssp()
                        )
                        Text(
                            text = state.settledOrderCountText,
                            color = Color(0xFF101828),
                            fontSize = 40.ssp(),
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}
