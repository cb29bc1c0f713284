/*
 * Merges a new backend-report request with the `reportBackend` flag of a previously stored JSON
 * payload.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON

inline fun mergeDeskBackendReport(
    requested: Boolean,
    previous: String?,
    onInvalid: (String, Exception) -> Unit
): Boolean {
    // A true request wins outright; with no previous payload, the result is the request itself.
    if (requested || previous == null) return requested
    return try {
        val payload = requireNotNull(JSON.parseObject(previous))
        payload.getBooleanValue("reportBackend")
    } catch (error: Exception) {
        onInvalid(previous, error)
        // A payload that is unparsable or parses to null is passed to `onInvalid`, and reporting
        // is then kept on.
        true
    }
}
