/*
 * Holds a freshness check verdict: whether a push was accepted, why, and optional timing details.
 */
package com.selvero.xyxpos.ordersystem.realdata

internal data class RealDataPushFreshnessResult(
    val accepted: Boolean,
    val reason: String,
    val ageMillis: Long? = null,
    val createdAtMillis: Long? = null,
    val createdAtLocalTime: String = "",
    val sourceTimeZone: String = "",
)
