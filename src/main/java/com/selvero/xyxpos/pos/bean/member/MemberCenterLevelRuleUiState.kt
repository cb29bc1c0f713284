/*
 * Holds the display text of each benefit for one membership level.
 */
package com.selvero.xyxpos.pos.bean.member

data class MemberCenterLevelRuleUiState(
    val level: String,
    val memberPrice: String,
    val discount: String,
    val upgradeReward: String,
    val pointBoost: String,
    val memberDay: String,
)
