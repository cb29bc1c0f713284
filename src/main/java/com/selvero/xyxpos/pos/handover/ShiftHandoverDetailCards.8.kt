package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountGroupUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverGroupedAmountSectionUiState

// Rows needed by the largest page: each page's size is rounded up to whole rows of `columns`.
fun calculateShiftHandoverMetricBoardRowCount(
    pageSizes: Iterable<Int>,
    columns: Int,
): Int {
    // A zero divisor would make the ceiling division below throw, so non-positive column counts
    // are rejected first.
    require(columns > 0) { "指标列数必须大于 0" }
    // Negative sizes count as zero and an empty list gives 0. For example, sizes 5 and 8 with 3
    // columns need 2 and 3 rows, so 3.
    return pageSizes.maxOfOrNull { pageSize ->
        maxOf(pageSize, 0).let { size ->
            (size + columns - 1) / columns
        }
    } ?: 0
}

@Composable
fun ShiftHandoverGroupedAmountCard(
    section: ShiftHandoverGroupedAmountSectionUiState,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = shiftHandoverCardShape(),
        color = Color.White,
        shadowElevation = sdp(2),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(sdp(32)),
            verticalArrangement = Arrangement.spacedBy(sdp(16)),
        ) {
            // A title resource, when present, takes priority over the plain title text.
            ShiftHandoverSectionTitleItem(
                title = section.titleResId?.let { stringResource(it) } ?: section.title,
                subtitle = section.subtitle,
            )
            // The minimum height keeps the turnover block the same size even when the total text
            // is short.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = sdp(128)),
                shape = shiftHandoverSmallCardShape(),
                color = shiftHandoverLightOrangeColor,
            ) {

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = sdp(24),
                            vertical = sdp(24)
                        ),
                    verticalArrangement = Arrangement.spacedBy(sdp(8)),
                ) {

                    Text(
                        text = stringResource(R.string.pos_turnover),
                        color = Color(0xFF4A5565),
                        fontSize = ssp(24),
                    )

                    Text(
                        text = section.totalText,
                        color = Color(0xFF101828),
                        fontSize = ssp(24),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(sdp(12)),
                horizontalAlignment = Alignment.Start,
            ) {
                // Main groups render first and supplemental groups follow, so this order sets
                // their on-screen order.
                section.groups.forEach { group: ShiftHandoverAmountGroupUiState ->
                    ShiftHandoverAmountGroupItem(group = group)
                }
                if (section.supplementalGroups.isNotEmpty()) {
                    section.supplementalGroups.forEach { group: ShiftHandoverAmountGroupUiState ->
                        ShiftHandoverAmountGroupItem(group = group)
                    }
                }
            }
        }
    }
}
