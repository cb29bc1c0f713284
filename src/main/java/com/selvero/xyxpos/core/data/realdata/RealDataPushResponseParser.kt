package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.CoreResponseBodyParser

/**
 * 解析推送刷新接口的响应，使用 core 层统一校验响应成功与否。
 *
 * 返回值取自以下数据形态之一：
 *
 * - `data` 是单个对象，例如 `{"data": {...}}`。
 * - `data` 是数组，例如 `{"data": [...]}`。
 * - `rows` 是数组，例如 `{"rows": [...]}`。
 *
 * 桌位状态接口返回 `data` 为 null 时直接返回 null；其它非对象／数组的形态抛出 IllegalStateException。
 */
internal fun parseRealDataPushResponsePayload(
    rawBody: String,
    route: RealDataPushApiRoute
): Any? {
    val body = CoreResponseBodyParser.requireSuccess(rawBody).body
    // Only desk status may return an explicit null data; it yields null instead of failing.
    if (route == RealDataPushApiRoute.DESK_STATUS && body.containsKey("data") && body.get("data") == null) {
        return null
    }

    // data wins over rows when both keys exist; a present but null data skips rows and reaches the
    // error.
    val payload = when {
        body.containsKey("data") -> body.get("data")
        body.containsKey("rows") -> body.get("rows")
        else -> null
    }

    if (payload is JSONObject || payload is JSONArray) {
        return payload
    }

    error("推送接口[${route.name}] data/rows 类型错误: ${payload?.javaClass?.simpleName ?: "null"}")
}
