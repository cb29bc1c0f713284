/*
 * Decides whether a failed activation request means the activation code is no longer valid.
 * shouldTreatAsInactive walks the exception and its cause chain. For each CoreNetworkException
 * that is an HTTP 401, it asks extractCateringXErrorCode to read the response body. Only a code
 * found in INACTIVE_ERROR_CODES gives true.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException
import java.util.Locale

/**
 * 传入激活请求抛出的异常类型，根据错误码和错误体判断是否激活码失效。
 */
internal object ActivationRequestFailurePolicy {
    private val INACTIVE_ERROR_CODES = setOf(
        "bad_credentials",
        "username_not_found"
    )

    private const val HTTP_UNAUTHORIZED = 401

    private const val RESPONSE_CODE_KEY = "code"
    private const val RESPONSE_DATA_KEY = "data"
    private const val CATERINGX_FAILED_CODE = 1

    /**
     * 判断异常类型，返回是否激活码失效。
     * @param throwable 异常。
     * @return 是否激活码失效。
     */
    fun shouldTreatAsInactive(throwable: Throwable): Boolean {
        // The sequence ends when cause is null, so a network exception wrapped deep inside other
        // exceptions still counts.
        return generateSequence(throwable) { current -> current.cause }
            .filterIsInstance<CoreNetworkException>()
            .any { cause ->
                cause.errorType == CoreNetworkErrorType.HTTP &&
                    cause.code == HTTP_UNAUTHORIZED &&
                    extractCateringXErrorCode(cause.serverResponseText) in INACTIVE_ERROR_CODES
            }
    }

    /**
     * 从错误响应体的JSON中提取 CateringX 错误码。
     * @param rawBody 错误响应体文本。
     * @return CateringX 错误码。
     */
    private fun extractCateringXErrorCode(rawBody: String?): String {
        if (rawBody.isNullOrBlank()) {
            return ""
        }
        return try {
            val body = JSON.parseObject(rawBody)
                ?: return ""
            if (body.getIntValue(RESPONSE_CODE_KEY) != CATERINGX_FAILED_CODE) {
                return ""
            }
            // An empty result never matches, so blank bodies, other codes and parse errors all
            // mean not inactive; trimming and Locale.US lowercasing make " Bad_Credentials "
            // match.
            body.getString(RESPONSE_DATA_KEY).orEmpty().trim().lowercase(Locale.US)
        } catch (e: Exception) {
            ""
        }
    }
}
