/*
 * Verifies a typed approval PIN: it must be exactly six ASCII digits, and its MD5 result must
 * match the stored value.
 */
package com.selvero.xyxpos.core.ui.authorization

import com.selvero.xyxpos.core.util.StringUtils

internal fun String.matchesAuthorizationShortPassword(storedPassword: String): Boolean {
    if (length != 6 || any { it !in '0'..'9' }) {
        return false
    }
    val normalizedStored = storedPassword.trim()
    // A blank stored value rejects every input.
    if (normalizedStored.isEmpty()) {
        return false
    }
    val md5 = StringUtils.getMD5Result(this)
    return md5.equals(normalizedStored, ignoreCase = true)
}
