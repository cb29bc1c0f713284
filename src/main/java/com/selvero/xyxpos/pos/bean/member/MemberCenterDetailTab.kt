/*
 * Pairs each member-detail tab with its label string resource and restricts the shown tabs to a
 * list holding only BALANCE.
 */
package com.selvero.xyxpos.pos.bean.member

import com.selvero.xyxpos.pos.R

enum class MemberCenterDetailTab(val labelResId: Int) {
    COUPON(com.selvero.xyxpos.core.R.string.core_common_coupon),
    POINT(R.string.pos_points),
    BALANCE(R.string.pos_stored_value_balance),
    PHYSICAL_CARD(R.string.pos_physical_card),
    BENEFITS(R.string.pos_membership_rights),
    CONSUMPTION(R.string.pos_consumption_situation),
    FAVORITE_GOODS(R.string.pos_most_commonly_consumed_goods);

    companion object {
        val defaultVisibleTab: MemberCenterDetailTab = BALANCE
        val visibleTabs: List<MemberCenterDetailTab> = listOf(defaultVisibleTab)

        /**
         * Matches by enum name within visibleTabs only, so null, unknown or hidden names like
         * "POINT" yield BALANCE.
         */
        fun visibleTabOrDefault(name: String?): MemberCenterDetailTab =
            visibleTabs.firstOrNull { it.name == name } ?: defaultVisibleTab
    }
}
