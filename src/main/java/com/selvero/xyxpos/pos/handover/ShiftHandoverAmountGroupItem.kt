/*
 * Draws one amount group for the shift handover screen: a header row with an icon, a title and a
 * total, then an optional indented list of detail rows, then a bottom divider.
 * ShiftHandoverAmountGroupItem reads a ShiftHandoverAmountGroupUiState and hands each of its
 * detail items to ShiftHandoverAmountDetailItem, so only the UI state passed in decides what is
 * shown. Labels come from a string resource when one is set and from plain text otherwise. The two
 * previews show each composable inside OrderSystemTheme.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountDetailItemUiState
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverAmountGroupUiState

/**
 * 交接班页面的金额分组项。
 */
@Composable
fun ShiftHandoverAmountGroupItem(
    group: ShiftHandoverAmountGroupUiState,
    modifier: Modifier = Modifier
) {
    // The outer column stacks three parts in a fixed order: header row, detail list if any, then
    // spacer and divider.
    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 43.sdp)
                .padding(horizontal = 8.sdp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the icon and title all width left after the amount, so with
            // SpaceBetween the amount stays at the right edge even for long titles.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.sdp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_shift_handover_expand),
                    contentDescription = null,
                    modifier = Modifier.size(16.sdp)
                )
                // A set titleResId wins; only when it is null is the plain title shown.
                Text(
                    text = group.titleResId?.let { stringResource(it) } ?: group.title,
                    color = Color(0xFF101828),
                    fontSize = 24.ssp,
                    fontWeight = FontWeight.Medium
                )
            }
            Text(
                text = group.amountText,
                color = Color(0xFF101828),
                fontSize = 24.ssp,
                fontWeight = FontWeight.Medium
            )
        }

        // With an empty detail list nothing is drawn here, and the header is followed directly by
        // the spacer and divider.
        if (group.detailItems.isNotEmpty()) {
            // This start padding adds to the detail row's own start padding, so a detail label
            // begins 25 + 16 = 41 sdp from the group's left edge.
            Column(
                modifier = Modifier.padding(start = 25.sdp, top = 4.sdp),
                verticalArrangement = Arrangement.spacedBy(4.sdp)
            ) {
                group.detailItems.forEach { detailItem ->
                    ShiftHandoverAmountDetailItem(item = detailItem)
                }
            }
        }

        // The 9 sdp gap comes before the divider in both cases, with or without detail rows.
        Spacer(modifier = Modifier.height(9.sdp))
        HorizontalDivider(
            thickness = 1.sdp,
            color = Color(0xFFE5E7EB)
        )
    }
}

/**
 * Draws one detail line with the label on the left and the amount on the right, in smaller text
 * than the group header.
 */
@Composable
fun ShiftHandoverAmountDetailItem(
    item: ShiftHandoverAmountDetailItemUiState
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 36.sdp)
            .padding(start = 16.sdp, end = 6.sdp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label follows the same rule as the group title: labelResId first, label text only
        // when the id is null.
        Text(
            text = item.labelResId?.let { stringResource(it) } ?: item.label,
            color = Color(0xFF4A5565),
            fontSize = 20.ssp
        )
        Text(
            text = item.amountText,
            color = Color(0xFF101828),
            fontSize = 20.ssp
        )
    }
}

/**
 * Renders the group sample ShiftHandoverMockData.cashInGroup on a white background, 600 dp wide.
 */
@Preview(
    showBackground = true,
    backgroundColor = 0xFFFFFFFF,
    widthDp = 600
)
@Composable
private fun ShiftHandoverAmountGroupItemPreview() {
    OrderSystemTheme {
        ShiftHandoverAmountGroupItem(
            group = ShiftHandoverMockData.cashInGroup
        )
    }
}

/**
 * Renders one detail row from ShiftHandoverMockData.cashInDetail alone, without the group's
 * indent.
 */
@Preview(
    showBackground = true,
    backgroundColor = 0xFFFFFFFF,
    widthDp = 600
)
@Composable
private fun ShiftHandoverAmountDetailItemPreview() {
    OrderSystemTheme {
        ShiftHandoverAmountDetailItem(
            item = ShiftHandoverMockData.cashInDetail
        )
    }
}
