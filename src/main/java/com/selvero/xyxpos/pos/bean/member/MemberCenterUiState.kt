package com.selvero.xyxpos.pos.bean.member

/**
 * Each display text has an optional resource id alongside it, null by default.
 */
data class MemberCenterUiState(
    val searchPlaceholder: String,
    val addMemberButtonText: String,
    val emptySearchText: String,
    val guide: MemberCenterGuideUiState,
    val members: List<MemberCenterMemberDetailUiState>,
    val searchPlaceholderResId: Int? = null,
    val addMemberButtonTextResId: Int? = null,
    val emptySearchTextResId: Int? = null
)
