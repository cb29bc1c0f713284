/*
 * Holds connection flags plus the local and master version strings, from which both version checks
 * are computed on each read.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.update.isNewAppVersion

data class CoreMasterConnectionState(
    val blocked: Boolean = false,
    val isPos: Boolean = false,
    val localVersion: String = "",
    val masterVersion: String? = null,
    val discoveryConfirmed: Boolean = false,
) {
    /**
     * False while masterVersion is null; otherwise any blank side or exact string mismatch blocks,
     * so "1.2" against "1.2.0" counts as blocked.
     */
    val versionBlocked: Boolean
        get() = masterVersion != null && (
            localVersion.isBlank() ||
                masterVersion.isBlank() ||
                localVersion != masterVersion
            )

    val requiresAppUpdate: Boolean
        get() {
            val master = masterVersion ?: return false
            // A blank local version returns false here even though versionBlocked is then true; an
            // exception from the comparison also yields false.
            if (localVersion.isBlank()) return false
            return runCatching { isNewAppVersion(localVersion, master) }.getOrDefault(false)
        }
}
