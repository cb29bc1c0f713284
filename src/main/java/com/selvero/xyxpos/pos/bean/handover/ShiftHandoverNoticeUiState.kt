package com.selvero.xyxpos.pos.bean.handover

/**
 * 交接确认页顶部状态卡片。
 *
 * 它把“会员余额状态”和“未结账订单”两类交接风险统一成同一种展示结构。
 */
data class ShiftHandoverNoticeUiState(
    val title: String,
    val description: String,
    val highlightText: String,
    val actionText: String,
    val highlightArguments: List<String> = emptyList(),
    val titleResId: Int? = null,
    val descriptionResId: Int? = null,
    val highlightTextResId: Int? = null,
    val actionTextResId: Int? = null,
    val actionType: ShiftHandoverNoticeAction? = null,
    val actionEnabled: Boolean = true
)
