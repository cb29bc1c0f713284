package com.selvero.xyxpos.pos.bean.member

/**
 * label and value are required; labelResId is optional and null by default.
 */
data class MemberCenterSummaryStatUiState(
    val label: String,
    val value: String,
    val labelResId: Int? = null
)
