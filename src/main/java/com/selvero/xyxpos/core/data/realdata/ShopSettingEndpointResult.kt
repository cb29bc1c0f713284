/*
 * One fetched shop setting: key, name, body of any type, elapsed milliseconds.
 */
package com.selvero.xyxpos.core.data.realdata

internal data class ShopSettingEndpointResult(
    val key: String,
    val name: String,
    val body: Any,
    val elapsedMillis: Long
)
