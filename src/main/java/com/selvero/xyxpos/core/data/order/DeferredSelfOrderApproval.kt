/*
 * Holds a pending SELF approval batch's detail ID and context JSON, and rejects invalid values
 * when constructed.
 */
package com.selvero.xyxpos.core.data.order

/** 自助人工接单待审核批次及其审核上下文。 */
data class DeferredSelfOrderApproval(
    val detailId: Long,
    val contextJson: String,
) {
    init {
        require(detailId > 0) { "自助人工接单缺少有效批次 ID" }
        require(contextJson.isNotBlank()) { "自助人工接单缺少审核上下文" }
    }
}
