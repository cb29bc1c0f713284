/*
 * Turns a raw order-sync response body into an OrderReportSubmitResult. The generic envelope is
 * parsed first, then data.result is trimmed and matched to an OrderReportSyncResult. A CONFLICT
 * result is returned before the envelope's success flag is checked. When the envelope is not
 * successful and the result is not FAILED, the body goes to requireSuccess. A missing or
 * unrecognised result ends in a PARSE-type CoreNetworkException.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import com.selvero.xyxpos.core.network.CoreResponseBodyParser

internal object OrderReportResponseParser {
    fun parse(rawBody: String): OrderReportSubmitResult {
        val response = CoreResponseBodyParser.parse(rawBody)
        val data = response.body.getJSONObject("data")
        // A blank or missing result becomes null here, but a non-blank unknown value throws at
        // once through parseSyncResult.
        val result = data?.getString("result")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let(::parseSyncResult)

        // Conflicts go back to the caller even when the envelope reports failure.
        if (result == OrderReportSyncResult.CONFLICT) {
            return data.toSubmitResult(result = result, fallbackMessage = response.msg.orEmpty())
        }

        // A FAILED result with an unsuccessful envelope skips this check, so the failure reaches
        // the caller as a normal result.
        if (!response.success && result != OrderReportSyncResult.FAILED) {
            CoreResponseBodyParser.requireSuccess(rawBody)
        }

        if (result == null) {
            throw invalidResult()
        }

        return data.toSubmitResult(
            result = result,
            fallbackMessage = response.msg.orEmpty(),
        )
    }

    private fun parseSyncResult(value: String): OrderReportSyncResult {
        // Matching is exact and case-sensitive on the enum name, so "synced" is rejected.
        return OrderReportSyncResult.entries.firstOrNull { it.name == value } ?: throw invalidResult()
    }

    private fun invalidResult(): CoreNetworkException {
        return CoreNetworkException(
            type = CoreNetworkErrorType.PARSE,
            message = "订单同步响应缺少有效 result",
        )
    }

    private fun JSONObject?.toSubmitResult(
        result: OrderReportSyncResult,
        fallbackMessage: String,
    ): OrderReportSubmitResult {
        return OrderReportSubmitResult(
            orderSn = this?.getString("orderSn").orEmpty(),
            result = result,
            message = this?.getString("message").orEmpty().ifBlank { fallbackMessage },
        )
    }
}
