/*
 * Converts a material duration in seconds to clamped milliseconds, and checks whether a target
 * string names this device.
 */
@file:JvmName("SelfAdRepositoryKt")

package com.selvero.xyxpos.selforder.data

import kotlin.ranges.coerceIn

private const val MIN_SELF_AD_DURATION_MILLIS = 1_500L

private const val MAX_SELF_AD_DURATION_MILLIS = 120_000L

/**
 * Null becomes 3000 ms; 1 s clamps up to 1500 ms, and 200 s clamps down to 120000 ms.
 */
fun Int?.toSelfAdDurationMillis(): Long {
    val seconds = this ?: DEFAULT_SELF_AD_DURATION_SECONDS
    return (seconds * 1000L).coerceIn(MIN_SELF_AD_DURATION_MILLIS, MAX_SELF_AD_DURATION_MILLIS)
}

fun String?.matchesSelfAdDeviceTarget(deviceSn: String): Boolean {
    val normalizedDevice = deviceSn.trim()
    val normalizedTarget = this?.trim().orEmpty()
    if (normalizedDevice.isEmpty() || normalizedTarget.isEmpty()) return false
    // For example, "A1; B2|C3" matches device "B2", because each entry is trimmed before the
    // comparison.
    return normalizedTarget.split(',', ';', '|').any { it.trim() == normalizedDevice }
}

private const val DEFAULT_SELF_AD_DURATION_SECONDS = 3
