/*
 * Renders a horizontally scrollable, pill-shaped bar of table status filter chips. Each chip shows
 * an optional two-ring dot, a localized title and a count in parentheses. A selected chip gets a
 * tinted background, an orange border and orange semi-bold text. Taps are passed to the caller
 * together with the tapped item's state. The bar keeps no selection of its own, so the caller must
 * pass in updated filters for a different chip to appear selected.
 */
package com.selvero.xyxpos.pos.table

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.bean.table.TableStatusFilterItemUiState

@Composable
fun TableStatusFilterBar(
    filters: List<TableStatusFilterItemUiState>,
    onFilterClick: (TableStatusFilterItemUiState) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shadow comes before the clip and uses clip = false, so it spreads outside the rounded
    // shape. The later clip keeps the background and the scrolled chips inside the corners.
    // Because the padding follows horizontalScroll, it belongs to the scrolled content and scrolls
    // with the chips.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = sdp(68))
            .shadow(
                elevation = sdp(16),
                shape = RoundedCornerShape(sdp(64)),
                clip = false,
            )
            .clip(RoundedCornerShape(sdp(64)))
            .background(Color.White.copy(alpha = 0.98f))
            .border(
                width = sdp(1),
                color = Color(0xFFE4E4E4),
                shape = RoundedCornerShape(sdp(64)),
            )
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = sdp(16), vertical = sdp(10)),
        horizontalArrangement = Arrangement.spacedBy(sdp(26)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each click lambda is remembered with onFilterClick and the filter as keys. A chip
        // therefore gets the same lambda instance across recompositions until either key changes.
        filters.forEach { filter ->
            val onClick = remember(onFilterClick, filter) {
                { onFilterClick(filter) }
            }
            TableStatusFilterChip(
                state = filter,
                onClick = onClick,
            )
        }
    }
}

@Composable
private fun TableStatusFilterChip(
    state: TableStatusFilterItemUiState,
    onClick: () -> Unit,
) {
    // Unselected chips get zero border width and zero horizontal padding, so only the selected
    // chip is drawn as an outlined, padded pill. For example, selecting a chip adds sdp(16) on
    // each side and widens it by sdp(32).
    val borderWidth = if (state.selected) sdp(1) else sdp(0)
    val horizontalPadding = if (state.selected) sdp(16) else sdp(0)
    // clickable comes after clip, which keeps the touch ripple inside the rounded shape. The
    // border is applied after the background, so it draws on top of the tint.
    Row(
        modifier = Modifier
            .heightIn(min = sdp(48))
            .clip(RoundedCornerShape(sdp(40)))
            .background(if (state.selected) Color(0xFFFFF5EE) else Color.Transparent)
            .clickable(onClick = onClick)
            .border(
                width = borderWidth,
                color = if (state.selected) Color(0xFFFF5C00) else Color.Transparent,
                shape = RoundedCornerShape(sdp(40)),
            )
            .padding(horizontal = horizontalPadding, vertical = sdp(0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot and its 8-unit spacer appear only when dotColor is non-null. Otherwise the chip
        // starts directly with its text.
        if (state.dotColor != null) {
            TableStatusFilterIndicator(
                state = state,
            )
            Spacer(modifier = Modifier.width(sdp(8)))
        }
        TableStatusFilterText(
            state = state,
        )
    }
}

@Composable
private fun TableStatusFilterIndicator(
    state: TableStatusFilterItemUiState,
) {
    // Outer ring falls back to the dot color when no background color is set
    Box(
        modifier = Modifier
            .size(sdp(22))
            .clip(CircleShape)
            .background(state.dotBackgroundColor ?: state.dotColor ?: Color.Transparent),
        contentAlignment = Alignment.Center,
    ) {
        // The 12-unit inner dot is centered in the 22-unit outer circle. That leaves a visible
        // ring (22 - 12) / 2 = 5 units wide on every side.
        Box(
            modifier = Modifier
                .size(sdp(12))
                .clip(CircleShape)
                .background(state.dotColor ?: Color.Transparent),
        )
    }
}

@Composable
private fun TableStatusFilterText(
    state: TableStatusFilterItemUiState,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(id = state.filter.titleResId),
            color = if (state.selected) Color(0xFFFF5C00) else Color(0xFF19191C),
            fontSize = ssp(22),
            fontWeight = if (state.selected) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = ssp(28),
        )
        // The count sits right after the title with no spacer between them, so a count of 3 shows
        // as "(3)". It follows the same color and weight rules as the title but uses a smaller
        // font size and line height.
        Text(
            text = "(${state.count})",
            color = if (state.selected) Color(0xFFFF5C00) else Color(0xFF19191C),
            fontSize = ssp(18),
            fontWeight = if (state.selected) FontWeight.SemiBold else FontWeight.Medium,
            lineHeight = ssp(24),
        )
    }
}
