package com.selvero.xyxpos.pos.bean.handover

/**
 * 交接确认页上的指标看板状态。
 *
 * 这里保留标题、页签和每个分页中的键值明细。
 */
data class ShiftHandoverMetricBoardUiState(
    val title: String,
    val subtitle: String? = null,
    val tabs: List<String>,
    val pages: Map<String, List<ShiftHandoverKeyValueMetricUiState>>,
    val titleResId: Int? = null,
    val tabResIds: List<Int> = emptyList()
)
