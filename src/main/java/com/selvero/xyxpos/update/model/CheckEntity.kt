package com.selvero.xyxpos.update.model

/**
 * 一次更新检查请求：地址、方法、参数和请求头。
 *
 * Open so a caller can attach its own context to the request (see CoreAppUpdateCheckEntity).
 */
open class CheckEntity(
    val url: String,
    val method: String = "GET",
    val params: Map<String, String> = emptyMap(),
    val headers: Map<String, String> = emptyMap()
)
