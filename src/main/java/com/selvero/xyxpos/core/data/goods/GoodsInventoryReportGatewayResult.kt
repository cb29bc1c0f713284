/*
 * Callers must handle both sealed cases, a receipt on acceptance or a code and retry flag on
 * rejection.
 */
package com.selvero.xyxpos.core.data.goods

/**
 * 库存报数网关结果：明确接受（带回执）或拒绝（带错误码及是否可重试）。
 */
sealed interface GoodsInventoryReportGatewayResult {
    data class Accepted(val receipt: GoodsInventoryReportAcceptance) : GoodsInventoryReportGatewayResult

    data class Rejected(val code: String, val retryable: Boolean) : GoodsInventoryReportGatewayResult
}
