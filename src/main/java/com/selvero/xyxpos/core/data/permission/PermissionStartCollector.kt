/*
 * Drives background role-permission refreshes from the access token, the shop binding generation,
 * the repository's refresh generation, the local-host flag and the master connection state. These
 * are folded into one PermissionRefreshContext, deduplicated, and each new context is handled
 * through collectLatestIsolated. Under remote authority a connected device pulls permissions from
 * the master, forcing a backend resync only when the refresh generation has moved. Under local
 * authority it refreshes as master when an access token exists. Failures other than cancellation
 * are logged and collection continues.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreAccessTokenStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectPermissionStart() {
    // Starts at the current generation, so the first remote refresh after launch does not force a
    // backend resync unless the generation changed in the meantime.
    var forwardedRefreshGeneration = PosRolePermissionRepository.refreshGeneration.value
    val references = combine(
        CoreAccessTokenStore.accessTokenState,
        ShopDataScope.bindingGenerationState,
        PosRolePermissionRepository.refreshGeneration,
        OrderSyncBridge.localHostState,
        OrderSyncBridge.masterCommunicationConnectedState,
        startCombineTransform(),
    ).distinctUntilChanged()
    // Contexts without a captured shop token are skipped before any authority check.
    collectLatestIsolated(references) { context ->
        val token = context.token ?: return@collectLatestIsolated
        try {
            when (OrderSyncBridge.resolveOrderMutationAuthority(token)) {
                OrderMutationAuthorityMode.REMOTE_AUTHORITY -> {
                    if (!context.connected) return@collectLatestIsolated
                    // Force a resync only when the generation moved since the last forwarded refresh.
                    val forceResync = context.generation != forwardedRefreshGeneration
                    PosRolePermissionRepository.refreshFromMaster(
                        token = token,
                        generation = context.generation,
                        refreshBackend = forceResync,
                    )
                    // Recorded only after refreshFromMaster returns normally; if it throws, the
                    // next context with this generation still forces a resync.
                    forwardedRefreshGeneration = context.generation
                }
                OrderMutationAuthorityMode.LOCAL_AUTHORITY -> {
                    if (context.accessToken != null) {
                        PosRolePermissionRepository.refreshOnMaster(token)
                    }
                }
                else -> return@collectLatestIsolated
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("PosRolePermission", "后台准备角色权限失败", e)
        }
    }
}

/**
 * Folds the start inputs into one refresh context; the shop token is captured at each change of
 * the binding generation.
 */
private fun startCombineTransform(): suspend (String?, Long, Long, Boolean?, Boolean?) -> PermissionRefreshContext =
    { accessToken, _, generation, localHost, connected ->
        PermissionRefreshContext(
            accessToken = accessToken,
            token = ShopDataScope.captureTokenOrNull(),
            generation = generation,
            master = localHost == true,
            connected = connected == true,
        )
    }
