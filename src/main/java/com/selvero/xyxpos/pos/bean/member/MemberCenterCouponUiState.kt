/*
 * Carries ready-formatted text for one coupon entry; the details label defaults to a string
 * resource id.
 */
package com.selvero.xyxpos.pos.bean.member

import com.selvero.xyxpos.pos.R

data class MemberCenterCouponUiState(
    val title: String,
    val amountText: String,
    val ruleText: String,
    val countText: String,
    val expiryText: String,
    val detailText: String = "",
    val detailTextResId: Int? = R.string.pos_details,
)
