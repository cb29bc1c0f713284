/*
 * Holds the immutable display state for one member's detail view, including identity and contact
 * text, avatar and level-tag colors, status, dates, and per-section item lists such as coupons,
 * points, balances and action buttons. As a data class it gets equality and copy, so a changed
 * state is a copy with new fields.
 */
package com.selvero.xyxpos.pos.bean.member

import androidx.compose.ui.graphics.Color
import java.math.BigDecimal

/**
 * Several texts pair with an optional resource id that defaults to null, while every list must be
 * given.
 */
data class MemberCenterMemberDetailUiState(
    val id: Long,
    val name: String,
    val memberCode: String,
    val phone: String,
    val avatarUrl: String? = null,
    val avatarLabel: String,
    val avatarColors: List<Color>,
    val statusText: String,
    val statusTextResId: Int? = null,
    val statusColor: Color,
    val isDisabled: Boolean = false,
    val levelText: String,
    val levelTag: String,
    val levelTagBackground: Color,
    val levelTagTextColor: Color,
    val joinDate: String,
    val joinStore: String,
    val latestConsumptionDate: String,
    val contacts: List<MemberCenterContactItemUiState>,
    val note: String,
    val summaryStats: List<MemberCenterSummaryStatUiState>,
    val coupons: List<MemberCenterCouponUiState>,
    val points: List<MemberCenterMetricItemUiState>,
    val balances: List<MemberCenterMetricItemUiState>,
    val physicalCards: List<MemberCenterMetricItemUiState>,
    val benefits: List<MemberCenterMetricItemUiState>,
    val levelRules: List<MemberCenterLevelRuleUiState>,
    val consumptions: List<MemberCenterMetricItemUiState>,
    val favoriteGoods: List<MemberCenterMetricItemUiState>,
    val actionButtons: List<MemberCenterActionButtonUiState>,
    val nameResId: Int? = null,
    val levelTextResId: Int? = null,
    val levelTagResId: Int? = null,
    val balanceAmount: BigDecimal? = null
)
