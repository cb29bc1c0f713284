/*
 * Compares device SNs after trimming; null or blank never matches, even against itself.
 */
package com.selvero.xyxpos.ordersystem.device

internal fun deviceSnMatchesExactly(
    first: String?,
    second: String?,
): Boolean {
    val left = first.orEmpty().trim()
    val right = second.orEmpty().trim()
    return left.isNotEmpty() && right.isNotEmpty() && left == right
}
