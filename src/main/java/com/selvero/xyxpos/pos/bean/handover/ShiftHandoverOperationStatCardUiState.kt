package com.selvero.xyxpos.pos.bean.handover

/**
 * 交接确认页上的运营统计卡状态。
 *
 * 用最小结构承接“标题 + 计数 + 金额”三段式展示。
 */
data class ShiftHandoverOperationStatCardUiState(
    val title: String,
    val countLabel: String,
    val countValue: String,
    val amountLabel: String,
    val amountValue: String,
    val titleResId: Int? = null,
    val countLabelResId: Int? = null,
    val amountLabelResId: Int? = null
)
