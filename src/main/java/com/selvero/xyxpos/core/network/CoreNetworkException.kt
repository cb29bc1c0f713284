package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.ui.text.CoreText

/**
 * A failed backend request. [code] and [serverResponseText] are the HTTP status and body for HTTP
 * failures; [userMessage] is text to show for it, when the failing code knows one. It is no
 * IOException, so a check for transient I/O failures does not take a refusal for one.
 */
class CoreNetworkException(
    type: CoreNetworkErrorType,
    message: String? = null,
    reason: String? = null,
    val userMessage: CoreText? = null,
    val code: Int? = null,
    val serverResponseText: String? = null,
    cause: Throwable? = null,
) : RuntimeException(message ?: reason ?: type.name, cause) {
    val errorType: CoreNetworkErrorType = type

    /**
     * True for a business refusal, and for an HTTP failure whose body is a backend envelope with a
     * failure code: the backend decided, so sending the same request again gives the same answer.
     */
    val requestRejected: Boolean
        get() = errorType == CoreNetworkErrorType.BUSINESS ||
            (errorType == CoreNetworkErrorType.HTTP && hasFailureEnvelope())

    private fun hasFailureEnvelope(): Boolean {
        val text = serverResponseText?.takeIf { it.isNotBlank() } ?: return false
        val body = runCatching { JSON.parseObject(text) }.getOrNull() ?: return false
        val envelopeCode = body.getInteger("code") ?: return false
        return envelopeCode != 0
    }
}
