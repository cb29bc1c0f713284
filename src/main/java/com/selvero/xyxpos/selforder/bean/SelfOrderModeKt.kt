/*
 * Parses a stored mode name back to SelfOrderMode, falling back to dine-in.
 */
@file:JvmName("SelfOrderModeKt")

package com.selvero.xyxpos.selforder.bean

fun String?.toSelfOrderModeOrDefault(): SelfOrderMode {
    val normalized = this?.trim().orEmpty()
    // Matching is case-sensitive after trimming: " TAKE_OUT " gives TAKE_OUT, while "take_out" or
    // null gives DINE_IN.
    return SelfOrderMode.entries.firstOrNull { it.name == normalized } ?: SelfOrderMode.DINE_IN
}
