package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.member.MemberRechargeActivityAmountUiState

@Composable
private fun MemberRechargeActivitySection(
    activities: List<MemberRechargeActivityAmountUiState>,
    selectedActivityId: String,
    disabled: Boolean,
    onActivityClick: (MemberRechargeActivityAmountUiState) -> Unit,
) {
    // An empty list renders nothing at all, not even the spacing column.
    if (activities.isEmpty()) return

    Column(
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Two cards per row; an odd last card is paired with an empty cell.
        val rowCount = (activities.size + 1) / 2
        repeat(rowCount) { rowIndex ->
            val fromIndex = rowIndex * 2
            // Clamped to the list size so the last row of an odd count stops early. For 5
            // activities, rowCount is 3 and the last row covers only index 4.
            val toIndexExclusive = minOf(fromIndex + 2, activities.size)
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                for (index in fromIndex until toIndexExclusive) {
                    val state = activities[index]
                    MemberRechargeActivityCard(
                        state = state,
                        selected = selectedActivityId == state.id,
                        enabled = !disabled,
                        onClick = { onActivityClick(state) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // A lone last card is followed by an empty cell of equal weight, so it keeps half
                // the row width instead of stretching across the whole row.
                if (toIndexExclusive - fromIndex == 1) {
                    Box(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun MemberRechargeActivityCard(
    state: MemberRechargeActivityAmountUiState,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val cardShape = RoundedCornerShape(9.sdp())
    val backgroundColor = if (selected) Color(0xFFFFF5EE) else Color.White
    val borderColor = if (selected) Color(0xFFFF5C00) else Color(0xFFE4E4E4)

    Column(
        modifier = modifier
            .height(74.sdp())
            .background(backgroundColor, cardShape)
            .border(1.sdp(), borderColor, cardShape)
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The arguments are spread as format arguments to the string resource, so their count and
        // types must match its placeholders.
        Text(
            text = stringResource(
                state.titleResId,
                *state.titleArguments.toTypedArray(),
            ),
            fontSize = 20.ssp(),
            fontWeight = FontWeight.Medium,
            color = Color(0xFF19191C),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = stringResource(
                state.supportingResId,
                *state.supportingArguments.toTypedArray(),
            ),
            modifier = Modifier.padding(top = 4.sdp()),
            fontSize = 16.ssp(),
            color = Color(0xFF828487),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
