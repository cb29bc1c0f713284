/*
 * Re-reads the locally stored role permissions whenever the shop binding generation emits.
 * Non-cancellation failures are logged, so the collector keeps running for later emissions.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger

import java.util.concurrent.CancellationException

private suspend fun collectLocalCache() {
    collectLatestIsolated(ShopDataScope.bindingGenerationState) {
        try {
            PosRolePermissionRepository.initializeFromDatabase()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CoreLogger.e("PosRolePermission", "初始化本地权限失败", e)
        }
    }
}
