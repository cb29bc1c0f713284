package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

/**
 * True while the role refresh for [generation] and [accessToken] may still write for [token]
 * (same checks as the repository's own refresh).
 */
internal fun refreshRolesIsCurrent(
    validateOrigin: () -> Unit,
    generation: Long,
    accessToken: String,
    token: ShopDataScopeToken,
): Boolean = PosRolePermissionRepository.refreshCurrent(validateOrigin, accessToken, token, generation)

/**
 * Applies [transform] to the published snapshot of [token]; dropped when the refresh is no longer
 * current.
 */
internal fun refreshRolesUpdate(
    token: ShopDataScopeToken,
    validateOrigin: () -> Unit,
    generation: Long,
    accessToken: String,
    transform: PosPermissionSnapshot.() -> PosPermissionSnapshot,
) {
    PosRolePermissionRepository.updateRefreshTarget(token, validateOrigin, accessToken, generation) { current ->
        current.transform()
    }
}
