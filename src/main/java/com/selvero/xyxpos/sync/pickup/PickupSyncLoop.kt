/*
 * Polls pickup state every three seconds while the scope is active. Each round captures the sync
 * manager and the shop data token. A device holding a local leader fence reads, publishes and
 * auto-calls from its own database. Display and sub devices without a fence request state from the
 * master and save their own screen entry. Failures other than cancellation are logged and mark the
 * snapshot disconnected, and a missing manager or token clears a shop-bound snapshot.
 */
package com.selvero.xyxpos.sync.pickup

import android.content.Context

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupLocalScreen
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runPickupSync(
    provider: () -> MasterSlaveSyncManager?,
    context: Context
) {
    while (isActive) {
        val manager = provider()
        val token = ShopDataScope.captureTokenOrNull()
        var failure: Exception? = null
        if (manager != null && token != null) {
            try {
                val origin = PickupSync.Origin(
                    manager,
                    token,
                    CoreDatabaseManager.getDatabase(),
                    manager.currentLocalLeaderFenceToken()
                )
                // Without a local leader fence, display devices read the state from the master.
                if (origin.fence == null) {
                    val local = manager.latestRoleDecision?.localProfile?.deviceType
                    if (local == SyncDeviceType.AD_DISPLAY || local == SyncDeviceType.SUB_DEVICE) {
                        if (PickupSync.master(manager) != null) {
                            PickupSync.request("read")
                            val screen = requireNotNull(manager.latestRoleDecision).localProfile.sn
                            // After the read request, the snapshot entry whose serial number is
                            // this device's own is saved to local settings for the current shop.
                            PickupRuntime.snapshot.value.screens.find { it.sn == screen }
                                ?.let {
                                    PickupLocalSettings.saveScreen(
                                        context,
                                        PickupLocalScreen(token.shopId, screen, it)
                                    )
                                }
                        } else {
                            // Display devices with no master are marked disconnected but keep the
                            // rest of the last snapshot.
                            PickupRuntime.publish(PickupRuntime.snapshot.value.copy(connected = false))
                        }
                    }
                } else {
                    // Rules are refreshed in the background only when the origin differs from the
                    // last one, so a steady origin does not relaunch the refresh every round.
                    if (PickupSync.lastRulesOrigin != origin) {
                        PickupSync.lastRulesOrigin = origin
                        PickupSync.scope.launchIsolated { PickupSync.refreshRules(origin) }
                    }
                    val snapshot = PickupSync.read(origin)
                    PickupSync.publish(snapshot, origin)
                    PickupSync.autoCall(origin, snapshot)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the loop stops instead of counting it as a failed
                // round.
                throw error
            } catch (error: Exception) {
                failure = error
            }
        } else if (PickupRuntime.snapshot.value.shopId != 0L) {
            PickupRuntime.publish(PickupSnapshot())
        }
        if (failure != null) {
            CoreLogger.e("PickupSync", "取餐刷新本轮结束 token=$token", failure)
            // Disconnected is only published if the shop token is unchanged, so a failure from a
            // previous shop does not overwrite the new shop's state.
            if (ShopDataScope.captureTokenOrNull() == token) {
                PickupRuntime.publish(PickupRuntime.snapshot.value.copy(connected = false))
            }
        }
        delay(3_000)
    }
}
