/*
 * Builds a PermissionRefreshContext for the current shop scope, reading null flags as false and
 * ignoring trigger.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal fun permissionRefreshContext(
    accessToken: String,
    @Suppress("UNUSED_PARAMETER") trigger: Long,
    generation: Long,
    rolesStale: Boolean?,
    refreshRequested: Boolean?
): PermissionRefreshContext {
    // Stale roles force a refresh even when none was requested.
    return PermissionRefreshContext(
        accessToken,
        ShopDataScope.captureTokenOrNull(),
        generation,
        rolesStale == true,
        rolesStale == true || refreshRequested == true
    )
}
