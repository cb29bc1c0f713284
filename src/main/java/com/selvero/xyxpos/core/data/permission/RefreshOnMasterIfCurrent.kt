/*
 * Refreshes roles only after RolePermissionCommands.requireMaster passes for the token and while
 * the stored access token and refresh generation still equal the given ones; otherwise it returns
 * false without fetching.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreAccessTokenStore

suspend fun refreshOnMasterIfCurrent(
    validateOrigin: () -> Unit,
    token: ShopDataScopeToken,
    accessToken: String,
    generation: Long
): Boolean {
    validateOrigin()
    RolePermissionCommands.requireMaster(token)
    // A changed token or generation means a newer login or refresh has replaced this one.
    if (CoreAccessTokenStore.accessTokenState.value != accessToken || PosRolePermissionRepository.refreshGeneration.value != generation) return false
    return PosRolePermissionRepository.refreshRoles(
        accessToken,
        token,
        generation,
        validateOrigin = validateOrigin
    )
}
