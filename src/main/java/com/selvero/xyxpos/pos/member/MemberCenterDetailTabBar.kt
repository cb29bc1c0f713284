/*
 * Draws a horizontally scrolling row of member-detail tabs, one for each entry of
 * MemberCenterDetailTab.visibleTabs. The selected tab gets brand-orange text and an orange
 * underline. The caller owns the selection: the bar only reports taps through onTabSelected, and
 * it redraws when a new selectedTab is passed back in. Each underline width comes from a fixed
 * table per tab, not from the measured label.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab

@Composable
fun MemberCenterDetailTabBar(
    selectedTab: MemberCenterDetailTab,
    onTabSelected: (MemberCenterDetailTab) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(androidx.compose.ui.graphics.Color.Transparent)
            // 多 Tab 时横向滑动
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 12.sdp()),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        MemberCenterDetailTab.visibleTabs.forEach { item ->
            val selected = item == selectedTab
            // Remembering the lambda, keyed on onTabSelected and item, keeps one instance across
            // recompositions, so clickable gets a new callback only when the caller passes a
            // different handler.
            val onTabClick = remember(onTabSelected, item) { { onTabSelected(item) } }
            // defaultMinSize sets a floor of 150 by 64 scaled units, and a longer label can still
            // widen the tab. Because clickable comes before padding, the padded area is also
            // tappable.
            Column(
                modifier = Modifier
                    .defaultMinSize(minWidth = 150.sdp(), minHeight = 64.sdp())
                    .clickable(onClick = onTabClick)
                    .padding(horizontal = 12.sdp(), vertical = 8.sdp()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.sdp())
            ) {
                // The label stays on one line, shrinking from 20 scaled sp toward the lower bound
                // from 16.sspAtLeast(8f). Unselected labels use semi-transparent black.
                CoreAutoSizeText(
                    text = stringResource(item.labelResId),
                    modifier = Modifier.fillMaxWidth(),
                    color = if (selected) MemberCenterStyle.brandOrange else Color(0xCC000000),
                    maxFontSize = 20.ssp(),
                    minFontSize = 16.sspAtLeast(8f),
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    maxLines = 1
                )
                // The underline box is laid out for every tab and is only transparent when the tab
                // is unselected, so tab heights stay equal and nothing shifts when the selection
                // moves.
                Box(
                    modifier = Modifier
                        .width(detailTabUnderlineWidth(item))
                        .height(2.dp)
                        .background(
                            if (selected) MemberCenterStyle.brandOrange else Color.Transparent
                        )
                )
            }
        }
    }
}

@Composable
private fun detailTabUnderlineWidth(tab: MemberCenterDetailTab) = when (tab) {
    MemberCenterDetailTab.FAVORITE_GOODS -> 112.sdp()
    MemberCenterDetailTab.COUPON -> 60.sdp()
    MemberCenterDetailTab.POINT -> 40.sdp()
    MemberCenterDetailTab.BALANCE,
    MemberCenterDetailTab.BENEFITS,
    MemberCenterDetailTab.PHYSICAL_CARD,
    MemberCenterDetailTab.CONSUMPTION -> 78.sdp()
}

/**
 * POINT is selected, so the preview shows the 40-unit underline in a 720 dp frame.
 */
@Preview(name = "会员详情 TabBar", widthDp = 720, heightDp = 130)
@Composable
private fun MemberCenterDetailTabBarPreview() {
    OrderSystemTheme {
        MemberCenterDetailTabBar(
            selectedTab = MemberCenterDetailTab.POINT,
            onTabSelected = {}
        )
    }
}
