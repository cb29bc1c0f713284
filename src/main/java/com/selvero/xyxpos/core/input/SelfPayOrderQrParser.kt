package com.selvero.xyxpos.core.input

/**
 * 扫码内容按自助“前台付款”订单码解析的结果。
 */
sealed class SelfPayOrderQrParseResult {
    /** Not a self-pay order code; the text is left to other handlers. */
    object NotMatched : SelfPayOrderQrParseResult()

    /** A self-pay order code whose order id is missing or not a positive number. */
    object Invalid : SelfPayOrderQrParseResult()

    data class Valid(val orderId: Long) : SelfPayOrderQrParseResult()
}

/**
 * 解析自助点餐预结账单上打印的前台付款码，内容为 "Self-PayByPos-<订单ID>"。
 */
object SelfPayOrderQrParser {
    const val PREFIX = "Self-PayByPos-"

    /** Surrounding whitespace is ignored; the prefix must match exactly. */
    fun parse(raw: String): SelfPayOrderQrParseResult {
        val text = raw.trim()
        if (!text.startsWith(PREFIX)) return SelfPayOrderQrParseResult.NotMatched
        val orderId = text.removePrefix(PREFIX).toLongOrNull()
        return if (orderId != null && orderId > 0L) {
            SelfPayOrderQrParseResult.Valid(orderId)
        } else {
            SelfPayOrderQrParseResult.Invalid
        }
    }
}
