/*
 * Draws a kitchen display filter bar on one adaptive flow row. On the left is a scrollable group
 * of quick-filter chips, then a weighted spacer, then a service-type dropdown and a segmented row
 * of view tabs on the right. The bar keeps no selection of its own. Each chip, tab and menu item
 * only reports its type through a callback, and the caller must pass back updated lists or a new
 * selected service type before any highlight moves. The dropdown's open flag is the only local
 * state. A private mapping turns each service type into the text used by both the dropdown button
 * and its menu items.
 */
package com.selvero.xyxpos.kds.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveFlowRow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.kds.KdsPreviewData
import com.selvero.xyxpos.kds.R
import com.selvero.xyxpos.kds.bean.KdsQuickFilterType
import com.selvero.xyxpos.kds.bean.KdsQuickFilterUiState
import com.selvero.xyxpos.kds.bean.KdsServiceFilterType
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabType
import com.selvero.xyxpos.kds.bean.KdsViewTabUiState

/**
 * Stateless entry point. Highlights come only from the `selected` flag on each quick filter and
 * view tab, and from `selectedServiceFilter` for the dropdown, so the callbacks are the sole way a
 * click changes what is shown.
 */
@Composable
fun KdsFilterBar(
    quickFilters: List<KdsQuickFilterUiState>,
    selectedServiceFilter: KdsServiceFilterType,
    viewTabs: List<KdsViewTabUiState>,
    onQuickFilterClick: (KdsQuickFilterType) -> Unit,
    onServiceFilterClick: (KdsServiceFilterType) -> Unit,
    onViewTabClick: (KdsViewTabType) -> Unit,
    modifier: Modifier = Modifier
) {
    // Asks the flow row for a single line so the left group, spacer and right group stay side by
    // side instead of wrapping onto a second row.
    CoreAdaptiveFlowRow(
        modifier = modifier.fillMaxWidth(),
        maxLines = 1
    ) {
        // With no quick filters the whole chip group, including its rounded background, is left
        // out, and the spacer then pushes the right-hand controls to the end by themselves.
        if (quickFilters.isNotEmpty()) {
            // Width is capped at sdp(900) and horizontal scrolling is added after the background.
            // Extra chips therefore scroll inside the capped rounded panel instead of widening the
            // bar, and the trailing padding sits inside the scrolled content.
            Row(
                modifier = Modifier
                    .widthIn(max = sdp(900))
                    .background(
                        KdsDesignTokens.filterBackground,
                        RoundedCornerShape(sdp(10))
                    )
                    .horizontalScroll(rememberScrollState())
                    .padding(sdp(6)),
                horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Clicking a chip only reports `filter.type`. The orange fill and semi-bold weight
                // follow `filter.selected`, so nothing visibly changes until the caller supplies a
                // new list.
                quickFilters.forEach { filter ->
                    Box(
                        modifier = Modifier
                            .heightIn(min = sdp(60))
                            .background(
                                if (filter.selected) KdsDesignTokens.selectedOrange else Color.Transparent,
                                RoundedCornerShape(sdp(10))
                            )
                            .clickable { onQuickFilterClick(filter.type) }
                            .padding(horizontal = sdp(16), vertical = sdp(8)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label joins the resolved title and the count with a space. For
                        // example, a title resolving to "All" with count 12 shows "All 12".
                        Text(
                            text = "${filter.title.resolve()} ${filter.count}",
                            color = Color.White,
                            fontSize = ssp(32),
                            fontWeight = if (filter.selected) FontWeight.SemiBold else FontWeight.Medium,
                            lineHeight = ssp(40)
                        )
                    }
                }
            }
        }

        // The weight takes all width left over by the two groups, which keeps the dropdown and
        // view tabs pinned to the far end of the bar.
        Spacer(modifier = Modifier.weight(1f))

        Row(
            horizontalArrangement = Arrangement.spacedBy(sdp(16)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            KdsServiceFilterDropdown(
                type = selectedServiceFilter,
                onServiceFilterClick = onServiceFilterClick
            )

            // Segmented control. The tabs sit flush with no spacing and share one rounded
            // background, so a selected tab's fill must follow the container's outer corners.
            Row(
                modifier = Modifier
                    .background(
                        KdsDesignTokens.filterBackground,
                        RoundedCornerShape(sdp(10))
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                viewTabs.forEachIndexed { index, tab ->
                    val isFirst = index == 0
                    val isLast = index == viewTabs.lastIndex
                    // Only the outer corners are rounded. With three tabs, index 0 rounds topStart
                    // and bottomStart, index 2 rounds topEnd and bottomEnd, and index 1 stays
                    // square. A single tab is both first and last, so all four of its corners are
                    // rounded.
                    val tabShape = RoundedCornerShape(
                        topStart = if (isFirst) sdp(10) else sdp(0),
                        topEnd = if (isLast) sdp(10) else sdp(0),
                        bottomEnd = if (isLast) sdp(10) else sdp(0),
                        bottomStart = if (isFirst) sdp(10) else sdp(0)
                    )
                    // The fixed 144 by 72 size makes every tab the same width whatever its title
                    // length. Long titles are not shrunk here.
                    Box(
                        modifier = Modifier
                            .width(sdp(144))
                            .height(sdp(72))
                            .background(
                                if (tab.selected) KdsDesignTokens.selectedOrange else Color.Transparent,
                                tabShape
                            )
                            .clickable { onViewTabClick(tab.type) },
                        contentAlignment = Alignment.Center
                    ) {
                        // Turning off font padding and trimming the line height on both sides
                        // centers the 40-sp line box within the fixed 72-high tab.
                        Text(
                            text = tab.title.resolve(),
                            color = Color.White,
                            fontSize = ssp(32),
                            fontWeight = if (tab.selected) FontWeight.SemiBold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            lineHeight = ssp(40),
                            style = LocalTextStyle.current.copy(
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                                lineHeightStyle = LineHeightStyle(
                                    alignment = LineHeightStyle.Alignment.Center,
                                    trim = LineHeightStyle.Trim.Both
                                )
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Dropdown whose button shows the given `type`. It owns only the expanded flag, and choosing an
 * item reports the choice instead of changing `type` directly.
 */
@Composable
private fun KdsServiceFilterDropdown(
    type: KdsServiceFilterType,
    onServiceFilterClick: (KdsServiceFilterType) -> Unit,
) {
    // Held with `remember`, so the menu stays open or closed across recompositions but starts
    // closed each time this dropdown enters composition.
    var expanded by remember { mutableStateOf(false) }
    // 外部容器负责定位
    Box {
        // 下拉菜单触发按钮
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(sdp(10)))
                .background(KdsDesignTokens.filterBackground, RoundedCornerShape(sdp(10)))
                .clickable { expanded = true }
                .height(sdp(72))
                .width(sdp(220)),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(18)),
                horizontalArrangement = Arrangement.spacedBy(sdp(8)),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The label gets the width left beside the arrow icon through the weight, with its
                // font size bounded between ssp(20) and ssp(32), so longer service names fit in
                // the fixed 220-wide button.
                CoreAutoSizeText(
                    text = type.toServiceFilterText().resolve(),
                    maxLines = 1,
                    textAlign = TextAlign.Center,
                    color = Color.White,
                    maxFontSize = ssp(32),
                    style = TextStyle(
                        lineHeight = ssp(40)
                    ),
                    minFontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f)
                )
                // The arrow turns 180 degrees while the menu is open and returns to 0 when it is
                // dismissed or an item is chosen.
                Icon(
                    modifier = Modifier
                        .size(sdp(32))
                        .graphicsLayer(
                            rotationZ = when (expanded) {
                                true -> {
                                    180f
                                }

                                false -> {
                                    0f
                                }
                            }
                        ),
                    painter = painterResource(R.drawable.ic_kds_arrow_down),
                    contentDescription = null,
                    tint = Color.Unspecified
                )
            }
        }

        // 下拉菜单内容
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            shape = RoundedCornerShape(sdp(10)),
            containerColor = KdsDesignTokens.filterBackground,
            tonalElevation = sdp(0),
        ) {
            // Lists every service type in the enum's declaration order. The entry equal to the
            // current `type` is drawn in orange semi-bold, and the others in white medium.
            KdsServiceFilterType.entries.forEach { service ->
                val title = service.toServiceFilterText().resolve()
                val isSelected = service == type
                // The click first sets `expanded` to false and only then calls
                // `onServiceFilterClick`. The menu therefore closes even if the caller keeps the
                // same selection.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = title,
                            color = if (isSelected) KdsDesignTokens.selectedOrange else Color.White,
                            fontSize = ssp(32),
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            lineHeight = ssp(40)
                        )
                    },
                    onClick = {
                        expanded = false
                        onServiceFilterClick(service)
                    },
                )
            }
        }
    }
}

/**
 * An exhaustive `when` with no else branch, so adding a service type forces a label to be added
 * here. The "all" and "no table" labels come from this module's strings, while dine-in and
 * takeaway use the core module's shared strings.
 */
private fun KdsServiceFilterType.toServiceFilterText(): CoreText = when (this) {
    KdsServiceFilterType.ALL -> CoreText.resource(R.string.kds_all_types)
    KdsServiceFilterType.DINE_IN -> CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_dine_in)
    KdsServiceFilterType.NO_TABLE_DINE_IN -> CoreText.resource(R.string.kds_dine_in_without_table)
    KdsServiceFilterType.TAKEAWAY -> CoreText.resource(com.selvero.xyxpos.core.R.string.core_common_takeaway)
}

/**
 * A 1920-wide black background matches the bar's white text and the full width the layout is sized
 * for.
 */
@Preview(
    name = "000KDS Filter Bar",
    showBackground = true,
    backgroundColor = 0xFF000000,
    widthDp = 1920,
    heightDp = 198
)
@Composable
private fun KdsFilterBarPreview() {
    // Sample screen state whose quick filters and view tabs carry their selected flags for the
    // ORDER view and the ALL quick filter, with ALL as the service type.
    val state = KdsPreviewData.buildScreenUiState(
        selectedStage = KdsStageTabType.WAIT_GARNISH,
        selectedView = KdsViewTabType.ORDER,
        selectedServiceFilter = KdsServiceFilterType.ALL,
        selectedQuickFilter = KdsQuickFilterType.ALL
    )

    OrderSystemTheme {
        // The callbacks are empty, so clicks in the preview change no highlight. Only the dropdown
        // still opens and closes through its own local state.
        KdsFilterBar(
            quickFilters = state.quickFilters,
            selectedServiceFilter = state.selectedServiceFilter,
            viewTabs = state.viewTabs,
            onQuickFilterClick = {},
            onServiceFilterClick = {},
            onViewTabClick = {},
            modifier = Modifier.padding(sdp(20))
        )
    }
}
