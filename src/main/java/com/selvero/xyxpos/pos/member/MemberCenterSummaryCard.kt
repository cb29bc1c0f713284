/*
 * Draws a member summary card: a left column with the member level, a colored level tag and three
 * label/value rows, then a thin vertical divider, then one centered column per summary stat. Each
 * level, tag and stat label takes its text from a string resource when a resource id is set, and
 * otherwise from the plain string in the state. All spacing and font sizes go through the sdp/ssp
 * scaling helpers, except the divider width.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState

/**
 * Lays out the card from a single state object and holds no state of its own, so it recomposes
 * whenever the caller passes a new state.
 */
@Composable
fun MemberCenterSummaryCard(
    state: MemberCenterMemberDetailUiState,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.sdp()),
        color = MemberCenterStyle.lightCardColor,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.sdp(), vertical = 18.sdp()),
            horizontalArrangement = Arrangement.spacedBy(28.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The left column has weight 1f and each stat column has weight 0.45f, so they split
            // the width left after the divider and spacing. For example, with two stats the total
            // weight is 1.9, so the left column gets 1/1.9, about 53%, and each stat column gets
            // about 24%.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.sdp()),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = state.levelTextResId?.let { stringResource(it) } ?: state.levelText,
                        color = MemberCenterStyle.bodyTextColor,
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.SemiBold,
                    )

                    // The tag surface takes all row width left after the level text. The auto-size
                    // text inside shrinks from 18.ssp toward the sspAtLeast(14, 8f) minimum to
                    // keep the tag on one line.
                    Surface(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(32.sdp()),
                        color = state.levelTagBackground,
                    ) {
                        CoreAutoSizeText(
                            text = state.levelTagResId?.let { stringResource(it) } ?: state.levelTag,
                            modifier = Modifier.padding(horizontal = 12.sdp(), vertical = 2.sdp()),
                            color = state.levelTagTextColor,
                            maxFontSize = 18.ssp(),
                            minFontSize = sspAtLeast(14, 8f),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }

                // The date, store and spending values are shown as given, with no formatting here,
                // so an empty string shows only the label.
                MemberCenterInfoPair(
                    label = stringResource(R.string.pos_membership_date),
                    value = state.joinDate,
                )
                MemberCenterInfoPair(
                    label = stringResource(R.string.pos_membership_store),
                    value = state.joinStore,
                )
                MemberCenterInfoPair(
                    label = stringResource(R.string.pos_recent_spending),
                    value = state.latestConsumptionDate,
                )
            }

            // The divider has a fixed 113.sdp height rather than filling the row, so a taller left
            // column extends past it.
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(113.sdp())
                    .background(MemberCenterStyle.dividerColor),
            )

            // Emits one weighted column per stat. An empty list leaves the divider as the last
            // child at the row's end, and the spacedBy(28) gap is added between every child,
            // including after the divider.
            state.summaryStats.forEach { stat ->
                Column(
                    modifier = Modifier.weight(0.45f),
                    verticalArrangement = Arrangement.spacedBy(20.sdp()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stat.labelResId?.let { stringResource(it) } ?: stat.label,
                        color = MemberCenterStyle.hintTextColor,
                        fontSize = 20.ssp(),
                    )
                    Text(
                        text = stat.value,
                        color = MemberCenterStyle.bodyTextColor,
                        fontSize = 24.ssp(),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/**
 * The label keeps its natural width, and the value takes the rest of the row, shrinking its font
 * from 20.ssp down to the sspAtLeast(16, 8f) minimum on one line.
 */
@Composable
private fun MemberCenterInfoPair(
    label: String,
    value: String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = MemberCenterStyle.hintTextColor,
            fontSize = 20.ssp(),
        )
        // Without weight(1f), a long value would have no bounded width to shrink into and could
        // overflow the row.
        CoreAutoSizeText(
            text = value,
            modifier = Modifier.weight(1f),
            color = MemberCenterStyle.bodyTextColor,
            maxFontSize = 20.ssp(),
            maxLines = 1,
            minFontSize = sspAtLeast(16, 8f),
        )
    }
}

/**
 * The preview shows the first entry of previewMemberCenterUiState.members, and first() throws if
 * that list is empty.
 */
@Preview
@Composable
private fun MemberCenterSummaryCardPreview() {
    OrderSystemTheme {
        MemberCenterSummaryCard(
            state = previewMemberCenterUiState.members.first(),
        )
    }
}
