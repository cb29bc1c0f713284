package com.selvero.xyxpos.core.update

import org.json.JSONObject

/**
 * 把 shopId、环境和国家序列化为更新范围 JSON。
 */
internal fun appUpdateScope(
    shopId: Long,
    environment: String,
    country: String
): String {
    // A zero or negative shopId throws IllegalArgumentException before any JSON is built.
    require(shopId > 0)
    return JSONObject()
        .put("shopId", shopId)
        .put("environment", environment)
        .put("country", country)
        .toString()
}
