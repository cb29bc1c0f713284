/*
 * Reads the cached activation-active flag and the formatted build version text together, returning
 * them as one pair for the activation entry.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.AppBuildInfoFormatter

internal fun ActivationActivity.loadEntrySnapshot(): Pair<Boolean, String> {
    val cachedActivationActive = CorePreferenceCache.getCachedActivationActive(this)
    val cachedVersionText = AppBuildInfoFormatter.resolve(this)
    return cachedActivationActive to cachedVersionText
}
