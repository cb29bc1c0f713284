package com.selvero.xyxpos.core.data.realdata

/**
 * @property key 参数名。
 * @property name 模块名称。
 * @property fetchRawBody 读取原始响应体。
 */
internal data class ShopSettingEndpoint(
    val key: String,
    val name: String,
    val fetchRawBody: () -> String
)
