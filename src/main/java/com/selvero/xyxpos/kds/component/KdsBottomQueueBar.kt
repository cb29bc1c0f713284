/*
 * Draws a horizontal, scrollable strip of order chips, each showing an order code over a table
 * code, and reports taps by list position. The position of the first selected chip feeds a
 * launched effect that animates the row's scroll, so the strip follows the selection as it
 * changes. Each chip's colours come from its completed flag or its priority level, and its
 * lazy-list key comes from its card key when one is usable. A preview builds sample screen state
 * and shows the bar inside the app theme.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.kds.KdsPreviewData
import com.selvero.xyxpos.kds.bean.KdsBottomQueueChipUiState
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType

/**
 * onChipClick receives the chip's index in chips, not an order id, so the caller must resolve it
 * against the same list it passed in.
 */
@Composable
fun KdsBottomQueueBar(
    chips: List<KdsBottomQueueChipUiState>,
    modifier: Modifier = Modifier,
    onChipClick: (Int) -> Unit = {},
) {
    // 选中项变化时滚动到该位置，无选中项时回到第一项
    val activeIndex = chips.indexOfFirst { it.selected }.takeIf { it >= 0 } ?: 0
    // The list state is remembered across recompositions, so the effect below scrolls the same row
    // each time.
    val listState = rememberLazyListState()

    // The effect restarts whenever the selected index or the chip count changes; for example,
    // moving the selection from chip 0 to chip 3 animates the row to item 3.
    CoreLaunchedEffect(activeIndex, chips.size) {
        // activeIndex falls back to 0 even when the list is empty, so this guard skips scrolling
        // when there are no chips.
        if (chips.isNotEmpty()) {
            listState.animateScrollToItem(index = activeIndex)
        }
    }

    LazyRow(
        modifier = modifier.fillMaxWidth(),
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(20.sdp()),
    ) {
        // Keys must be unique within the row. Chips with a positive order id use their saveable
        // key. The fallback key includes the index, so it changes when chips shift position.
        itemsIndexed(
            items = chips,
            key = { index, chip ->
                if (chip.cardKey.orderId > 0L) {
                    "kds_bottom_${chip.cardKey.saveableKey}"
                } else {
                    "kds_bottom_fallback_${index}_${chip.orderCode}_${chip.tableCode}"
                }
            }
        ) { index, chip ->
            // 背景色反映订单紧急程度，已完成的订单使用完成底色。
            val backgroundColor = if (chip.completed) {
                KdsDesignTokens.completedBackground
            } else {
                chip.priorityLevel.toHeaderBackgroundColor()
            }

            // Completed chips pair the completed background with a fixed dark text colour. Other
            // chips take the content colour that matches their priority header background.
            val textColor = if (chip.completed) {
                Color(0xFF1F2937)
            } else {
                chip.priorityLevel.toHeaderContentColor()
            }

            // clickable comes before padding, so the whole fixed-size chip, padding included,
            // responds to taps.
            Column(
                modifier = Modifier
                    .width(109.sdp())
                    .height(64.sdp())
                    .background(
                        color = backgroundColor,
                        shape = RoundedCornerShape(10.sdp())
                    )
                    .clickable { onChipClick(index) }
                    .padding(vertical = 8.sdp()),
                verticalArrangement = Arrangement.spacedBy(4.sdp(), Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = chip.orderCode,
                    color = textColor,
                    fontSize = 20.ssp(),
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 28.ssp(),
                )
                Text(
                    text = chip.tableCode,
                    color = textColor,
                    fontSize = 14.ssp(),
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.ssp(),
                )
            }
        }
    }
}

@Preview
@Composable
private fun KdsBottomQueueBarPreview() {
    // Only bottomQueueChips from this sample state is used.
    val screenUiState = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_GARNISH,
        selectedView = KdsViewTabType.ORDER,
        selectedServiceFilter = KdsServiceFilterType.ALL,
        selectedQuickFilter = KdsQuickFilterType.ALL,
    )

    OrderSystemTheme {
        Box(
            modifier = Modifier
                .background(KdsDesignTokens.pageBackground)
                .padding(20.sdp()),
            contentAlignment = Alignment.TopStart
        ) {
            // No onChipClick is passed, so taps in the preview do nothing.
            KdsBottomQueueBar(chips = screenUiState.bottomQueueChips)
        }
    }
}
