package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaSectionUiState

/**
 * Draws the formula section of the shift handover cards: a title, a card
 * with metric rows, operators, supplemental metrics and an optional footer action.
 */
@Composable
private fun ShiftHandoverFormulaSectionContent(
    state: ShiftHandoverFormulaSectionUiState,
    modifier: Modifier = Modifier,
    onFooterActionClick: ((ShiftHandoverFormulaSectionUiState) -> Unit)?,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.sdp()),
    ) {
        ShiftHandoverSectionTitleItem(
            title = state.titleResId?.let { stringResource(it) } ?: state.title,
            suffixText = state.suffixTextResId?.let { stringResource(it) } ?: state.suffixText,
        )
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shiftHandoverCardShape(),
            color = ShiftHandoverLightOrangeColor,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 33.sdp(),
                        top = 33.sdp(),
                        end = 33.sdp(),
                        // Without a footer action the card needs extra bottom space.
                        bottom = if (
                            state.footerActionTextResId != null || state.footerActionText != null
                        ) {
                            33.sdp()
                        } else {
                            49.sdp()
                        }
                    ),
                verticalArrangement = Arrangement.spacedBy(28.sdp()),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Metrics share the row in equal weights, while operators keep their own
                    // width.
                    state.metrics.forEachIndexed { index, metric ->
                        ShiftHandoverFormulaMetricItem(
                            metric = metric,
                            modifier = Modifier.weight(1f),
                        )
                        // Operators sit between metrics by index: three metrics and two operators
                        // give metric, operator, metric, operator, metric. Extra operators beyond
                        // the metric count are never drawn, and with as many operators as metrics
                        // one trails the last metric.
                        if (index < state.operators.size) {
                            ShiftHandoverFormulaOperatorItem(
                                text = state.operators[index],
                            )
                        }
                    }
                }
                if (state.supplementalMetrics.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weighted spacer takes one share of the width alongside the metrics,
                        // pushing them right: two supplemental metrics each get a third of the
                        // row, after a blank third.
                        Spacer(modifier = Modifier.weight(1f))
                        state.supplementalMetrics.forEach { metric ->
                            ShiftHandoverFormulaMetricItem(
                                metric = metric,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                // A resource id takes priority over the literal text, as with the title and suffix
                // above.
                val footerActionText = state.footerActionTextResId?.let { stringResource(it) }
                    ?: state.footerActionText
                if (footerActionText != null) {
                    // Keyed on both the callback and the state, so a new state or handler rebuilds
                    // the lambda and the click never reports an outdated state.
                    val footerActionClick: () -> Unit = remember(onFooterActionClick, state) {
                        { onFooterActionClick?.invoke(state) }
                    }
                    // The text always shows, but it only responds to taps when a callback was
                    // given.
                    Text(
                        text = footerActionText,
                        modifier = Modifier.clickable(
                            enabled = onFooterActionClick != null,
                            onClick = footerActionClick,
                        ),
                        color = ShiftHandoverOrangeColor,
                        fontSize = 24.ssp(),
                        lineHeight = 24.ssp(),
                    )
                }
            }
        }
    }
}
