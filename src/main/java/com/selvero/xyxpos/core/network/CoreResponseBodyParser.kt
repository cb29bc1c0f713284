package com.selvero.xyxpos.core.network

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject

/**
 * One parsed backend envelope {"code":0,"ok":true,"data":…,"msg":…}.
 * [success] is true when the envelope reports success: ok is not false, code (when present) is 0,
 * and at least one of them is present.
 */
class CoreResponseBody(
    val body: JSONObject,
    val code: Int?,
    val ok: Boolean?,
    val msg: String,
) {
    val success: Boolean
        get() = ok != false && (code == null || code == SUCCESS_CODE) && (ok == true || code == SUCCESS_CODE)

    private companion object {
        const val SUCCESS_CODE = 0
    }
}

/**
 * Reads the backend's envelope. A body that is not a JSON object fails with a PARSE
 * [CoreNetworkException]; a failure envelope fails the require functions with
 * [CoreApiBusinessException].
 */
object CoreResponseBodyParser {

    fun parse(text: String): CoreResponseBody {
        val body = try {
            JSON.parseObject(text)
        } catch (error: JSONException) {
            throw CoreNetworkException(
                type = CoreNetworkErrorType.PARSE,
                message = "backend response is not a JSON object",
                serverResponseText = text,
                cause = error,
            )
        } ?: throw CoreNetworkException(
            type = CoreNetworkErrorType.PARSE,
            message = "backend response is empty",
            serverResponseText = text,
        )
        return CoreResponseBody(
            body = body,
            code = body.getInteger("code"),
            ok = body.getBoolean("ok"),
            msg = body.getString("msg").orEmpty(),
        )
    }

    fun requireSuccess(text: String): CoreResponseBody {
        val response = parse(text)
        if (!response.success) throw response.toBusinessException(text)
        return response
    }

    /** Also requires data to be true, the backend's answer for a completed command. */
    fun requireBooleanSuccess(text: String): CoreResponseBody {
        val response = requireSuccess(text)
        if (response.body.getBoolean("data") != true) throw response.toBusinessException(text)
        return response
    }

    private fun CoreResponseBody.toBusinessException(text: String) = CoreApiBusinessException(
        code = code,
        msg = msg,
        data = body["data"]?.let { if (it is String) it else JSON.toJSONString(it) },
        responseText = text,
    )
}
