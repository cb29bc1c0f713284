/*
 * Removes the frozen members from one string set, keeping any members not in the snapshot, and
 * returns the commit result.
 */
package com.selvero.xyxpos.core.data.reset

import android.content.SharedPreferences

internal fun SharedPreferences.clearResetStringSet(
    key: String,
    frozen: Set<String>
): Boolean {
    val current = getStringSet(key, emptySet()).orEmpty()
    return edit().putStringSet(key, current - frozen).commit()
}
