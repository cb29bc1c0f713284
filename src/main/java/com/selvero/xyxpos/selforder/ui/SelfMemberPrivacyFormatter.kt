/*
 * Masks member numbers, mobiles and emails for customer-facing display, trimming the input first.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 前台可见的会员敏感信息统一掩码。
 */
internal fun maskSelfMemberNumber(value: String): String = maskSelfMemberValue(value, 3, 3)

internal fun maskSelfMemberMobile(value: String): String = maskSelfMemberValue(value, 3, 4)

internal fun maskSelfMemberEmail(value: String): String {
    val normalized = value.trim()
    val atIndex = normalized.lastIndexOf('@')
    // Returns "***" when the address has no '@', nothing before it, or nothing after it.
    if (atIndex <= 0 || atIndex == normalized.lastIndex) return "***"
    val localPart = normalized.substring(0, atIndex)
    val visiblePrefix = localPart.take(3.coerceAtMost((localPart.length - 1).coerceAtLeast(0)))
    return "$visiblePrefix***${normalized.substring(atIndex)}"
}

private fun maskSelfMemberValue(value: String, visiblePrefixLength: Int, visibleSuffixLength: Int): String {
    val normalized = value.trim()
    if (normalized.isEmpty()) return "--"
    // Values too short to mask normally keep only their first and last characters. For example, a
    // 5-character mobile "12345" becomes "1****5", and "ab" becomes "**".
    if (normalized.length <= visiblePrefixLength + visibleSuffixLength) {
        return when {
            normalized.length <= 2 -> "*".repeat(normalized.length)
            else -> normalized.take(1) + "****" + normalized.takeLast(1)
        }
    }
    // For example, the mobile "13812345678" becomes "138****5678".
    return normalized.take(visiblePrefixLength) +
        "****" +
        normalized.takeLast(visibleSuffixLength)
}
