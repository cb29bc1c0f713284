/*
 * Runs the preparation steps that follow an activation import, in a fixed order: optional
 * permissions, database, local snapshot warm-up, order sync notice, then approve queue refresh.
 * validateImport re-checks the token, execution context and expected origin between stages.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.ordersystem.realdata.MasterDataRefreshOrigin

import kotlin.coroutines.CoroutineContext

internal suspend fun ActivationActivity.prepareImportCaches(
    expectedOrigin: MasterDataRefreshOrigin?,
    token: ShopDataScopeToken,
    execution: CoroutineContext,
) {
    // 激活导入完成后，依次准备权限、数据库、缓存与审核快照，每步之间校验导入仍然有效。
    if (expectedOrigin != null) {
        // Permissions are prepared only when an origin is expected, and the repository receives
        // validateImport as a check it can call.
        PosRolePermissionRepository.prepareInitialBusinessPermissions(token) {
            validateImport(token = token, execution = execution, expectedOrigin = expectedOrigin)
        }
    }
    // Waits for database initialization before getDatabase is used for the warm-up below.
    CoreDatabaseManager.awaitInitialized()
    validateImport(token = token, execution = execution, expectedOrigin = expectedOrigin)
    CoreCacheWarmupCoordinator.warmLocalBusinessSnapshot(
        CoreDatabaseManager.getDatabase(),
        true,
    )
    validateImport(token = token, execution = execution, expectedOrigin = expectedOrigin)
    // Order sync is told the token's shop id only after the local snapshot has been warmed.
    OrderSyncBridge.notifyRemoteOrderImported(committedShopId = token.shopId)
    validateImport(token = token, execution = execution, expectedOrigin = expectedOrigin)
    // Unlike the earlier steps, no validateImport follows this final refresh.
    OrderApproveQueueManager.refreshImportedLocalSnapshot(token)
}
