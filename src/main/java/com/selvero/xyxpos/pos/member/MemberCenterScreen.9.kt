package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberCenterDetailTab
import com.selvero.xyxpos.pos.bean.member.MemberCenterMemberDetailUiState
import com.selvero.xyxpos.pos.bean.member.MemberCenterMetricItemUiState

// List items of the member right-hand panel: profile, summary, tab bar and the selected tab's content.
private fun LazyListScope.addMemberCenterRightPanelItems(
    state: MemberCenterMemberDetailUiState,
    tab: MemberCenterDetailTab,
    benefitsRuleExpanded: Boolean,
    onBenefitsRuleToggle: () -> Unit,
    onTabSelected: (MemberCenterDetailTab) -> Unit,
) {
    item(key = "member_profile", contentType = "member_profile") {
        MemberCenterProfileHeaderCard(state = state)
    }
    item(key = "member_summary", contentType = "member_summary") {
        MemberCenterSummaryCard(state = state)
    }
    item(key = "member_tabs", contentType = "member_tabs") {
        MemberCenterDetailTabBar(selectedTab = tab, onTabSelected = onTabSelected)
    }
    // Tab content adds its own list items after the three fixed items, so it is called directly
    // rather than inside an item block.
    MemberCenterTabContent(
        member = state,
        selectedTab = tab,
        benefitsRuleExpanded = benefitsRuleExpanded,
        onBenefitsRuleToggle = onBenefitsRuleToggle,
    )
}

private fun LazyListScope.MemberCenterTabContent(
    member: MemberCenterMemberDetailUiState,
    selectedTab: MemberCenterDetailTab,
    benefitsRuleExpanded: Boolean,
    onBenefitsRuleToggle: () -> Unit,
) {
    when (selectedTab) {
        MemberCenterDetailTab.COUPON -> MemberCenterCouponGrid(member = member)
        MemberCenterDetailTab.POINT -> MemberCenterMetricGrid(list = member.points)
        MemberCenterDetailTab.BALANCE -> MemberCenterMetricGrid(list = member.balances)
        MemberCenterDetailTab.PHYSICAL_CARD -> MemberCenterMetricGrid(
            list = member.physicalCards,
        )

        MemberCenterDetailTab.BENEFITS -> {
            // Only benefit items flagged clickable toggle the level-rule table. Taps on other
            // items do nothing.
            MemberCenterMetricGrid(
                list = member.benefits,
                onMetricClick = { item ->
                    if (item.clickable) onBenefitsRuleToggle()
                },
            )
            // The rule table is added only while the benefits tab is selected and expanded.
            if (benefitsRuleExpanded) {
                // The key includes the member id, so the rule table gets its own key for each
                // member.
                item(
                    key = "member_level_rules_${member.id}",
                    contentType = "member_level_rules",
                ) {
                    MemberCenterLevelRuleTable(rules = member.levelRules)
                }
            }
        }

        MemberCenterDetailTab.CONSUMPTION -> MemberCenterMetricGrid(
            list = member.consumptions,
        )

        MemberCenterDetailTab.FAVORITE_GOODS -> MemberCenterMetricGrid(
            list = member.favoriteGoods,
        )
    }
}

fun LazyListScope.MemberCenterCouponGrid(
    member: MemberCenterMemberDetailUiState,
) {
    val coupons = member.coupons
    // With no coupons, a single placeholder metric showing "--" is shown instead of an empty grid.
    // The return keeps the row items from being added.
    if (coupons.isEmpty()) {
        MemberCenterMetricGrid(
            list = listOf(
                MemberCenterMetricItemUiState(
                    "",
                    "--",
                    CoreR.string.core_common_coupon,
                    R.string.pos_member_coupons_unavailable,
                ),
            ),
        )
        return
    }
    // Coupons are laid out two per row; an odd last coupon is paired with an empty spacer.
    items(
        count = (coupons.size + 1) / 2,
        key = { index ->
            val left = coupons[index * 2]
            val right = coupons.getOrNull(index * 2 + 1)
            "member_coupon_row:${member.id}:${left.title}:${left.expiryText}:${right?.title.orEmpty()}:${right?.expiryText.orEmpty()}"
        },
        contentType = { "member_coupon_row" },
    ) { index ->
        val left = coupons[index * 2]
        // With 5 coupons there are (5 + 1) / 2 = 3 rows, and row 2 gets coupons[4] with a null
        // right.
        val right = coupons.getOrNull(index * 2 + 1)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.sdp()),
            verticalAlignment = Alignment.Top,
        ) {
            MemberCenterCouponCard(
                coupon = left,
                modifier = Modifier.weight(1f),
            )
            if (right != null) {
                MemberCenterCouponCard(
                    coupon = right,
                    modifier = Modifier.weight(1f),
                )
            } else {
                // The weighted spacer takes the missing right coupon's share, so an odd last
                // coupon stays half width instead of stretching across the row.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
