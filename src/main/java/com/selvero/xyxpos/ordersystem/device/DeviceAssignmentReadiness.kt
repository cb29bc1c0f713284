/*
 * Suspends until the device SN is known and the current shop scope holds a ready device
 * assignment, then returns that scope's token. Each change to the binding generation or the
 * assignment revision reruns the check under the captured token, and the first token that passes
 * ends the wait.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull

suspend fun awaitCommittedDeviceAssignment(context: Context): ShopDataScopeToken {
    // Awaited first, so the readiness check reads the cached SN only afterwards.
    DeviceIdentifierUtils.awaitDeviceSn(context.applicationContext)
    // Re-check readiness whenever the shop binding or the device assignment changes.
    return combine(
        ShopDataScope.bindingGenerationState,
        DeviceBindingStore.assignmentRevision,
    ) { _, _ -> Unit }
        .mapNotNull {
            val token = ShopDataScope.captureTokenOrNull() ?: return@mapNotNull null
            try {
                ShopDataScope.withUnchanged(token) {
                    // A null result lets mapNotNull drop this emission and keep waiting.
                    token.takeIf {
                        isDeviceAssignmentReady(
                            DeviceBindingStore.loadStrictFieldSnapshot(context),
                            token.shopId,
                            DeviceIdentifierUtils.cachedDeviceSn(),
                            SyncLocalConfigStore(context).loadDeviceTypeOrNull(),
                        )
                    }
                }
            } catch (t: IllegalStateException) {
                // Only swallow the failure if the shop scope changed in the meantime.
                if (ShopDataScope.captureTokenOrNull() == token) throw t
                // The scope changed since capture, so this stale check is dropped.
                null
            }
        }
        .first()
}
