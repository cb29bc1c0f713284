/*
 * Handles one observed peer device. It passes the peer's reported shop to the ownership store. If
 * that shop differs from the token's shop, it drops the peer from the online store, rereads unbind
 * data and reports the peer as foreign. Each write or notification is preceded by
 * validateObservation, so an observation tied to a replaced manager stops by cancellation instead
 * of publishing.
 */
package com.selvero.xyxpos.sync.order

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore
import com.selvero.xyxpos.core.device.CoreDeviceShopOwnershipStore
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncPeer
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class DeviceShopObservationHandler {
    companion object {
        // Cancels the observation once the active sync manager has been replaced.
        fun validateObservation(
            context: CoroutineContext,
            manager: MasterSlaveSyncManager,
            token: ShopDataScopeToken,
            peer: SyncPeer
        ) {
            context.ensureActive()
            // Compares the manager by equality with the current global manager. ensureActive above
            // already throws if the coroutine was cancelled.
            if (OrderSyncTaskService.syncManager != manager) {
                throw CancellationException(
                    "设备归属观察管理器已替换 token=$token sn=${peer.profile.sn}"
                )
            }
        }
    }

    suspend fun handle(triple: Triple<MasterSlaveSyncManager, ShopDataScopeToken, SyncPeer>) {
        val (manager, token, peer) = triple
        val observationContext = currentCoroutineContext()
        // Throws IllegalArgumentException when no application context has been set, before any
        // validation or store access.
        val context = requireNotNull(OrderSyncTaskService.applicationContext)
        validateObservation(observationContext, manager, token, peer)
        // The same check is handed to the store to rerun just before it publishes, and the
        // returned flag decides the notify step below.
        val ownershipChanged = CoreDeviceShopOwnershipStore.observe(
            context = context,
            token = token,
            sn = peer.profile.sn,
            observedShopId = peer.profile.shopId,
            validateBeforePublish = { validateObservation(observationContext, manager, token, peer) }
        )
        // For example, a peer reporting shop 7 under a token for shop 3 is treated as foreign to
        // shop 3 and removed from known devices.
        if (peer.profile.shopId != token.shopId) {
            ShopDataScope.withUnchanged(token) {
                validateObservation(observationContext, manager, token, peer)
                CoreDeviceOnlineStore.removeKnownDevice(context, peer.profile.sn)
                CoreDeviceUnbindStore.read(context, token.shopId)
                CoreDeviceDirectory.onForeignDevice?.invoke(token.shopId, peer.profile.sn)
            }
        }
        // This runs independently of the foreign-shop branch above, so both blocks can run for one
        // peer.
        if (ownershipChanged) {
            ShopDataScope.withUnchanged(token) {
                validateObservation(observationContext, manager, token, peer)
                CoreDeviceDirectory.notifyChanged()
            }
        }
    }
}
