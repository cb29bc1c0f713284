/*
 * Decides how business data should be recovered when a device activates, and can restore desk
 * runtime data from the backend. `decide` captures the shop scope token on the calling thread,
 * then switches to the IO dispatcher. There it gathers its inputs from the runtime snapshot and
 * the local database and hands them to `BusinessRecoveryPolicy`. The scope is checked both before
 * and after that work.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.desk.BusinessLocalDataInspector
import com.selvero.xyxpos.core.data.realdata.RealDataSyncRepository
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.SyncRuntimeSnapshot
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryDecision
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryPolicy
import com.selvero.xyxpos.sync.recovery.BusinessRecoveryRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ActivationBusinessRecoveryCoordinator {

    suspend fun decide(runtimeSnapshot: SyncRuntimeSnapshot): BusinessRecoveryDecision {
        val shopScope = ShopDataScope.captureToken()
        return withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(shopScope)
            val shopId = shopScope.shopId
            val localSn = runtimeSnapshot.localConfig?.sn.orEmpty()
            // True only if the role decision is ready, its local profile belongs to the captured
            // shop and is host, and the local device type is POS; a null anywhere in the chain
            // yields false.
            val localCanRestore = runtimeSnapshot.roleDecision
                ?.takeIf { it.ready }
                ?.localProfile
                ?.let { it.shopId == shopId && it.isHost == true } == true &&
                runtimeSnapshot.localConfig?.deviceType == SyncDeviceType.POS
            // Among other peers of the same shop that are POS hosts, picks the largest
            // `masterSinceMillis`, with ties going to the larger sn. For example, 100 versus 200
            // picks 200. The result is null when none match.
            val verifiedMaster = runtimeSnapshot.peers
                .filter { peer -> peer.profile.sn != localSn }
                .filter { peer ->
                    peer.profile.shopId == shopId &&
                        peer.profile.deviceType == SyncDeviceType.POS &&
                        peer.profile.isHost == true
                }
                .maxWithOrNull(
                    compareBy<SyncPeer> { it.profile.masterSinceMillis }
                        .thenBy { it.profile.sn }
                )
            // The `&&` short-circuits, so the database is read only when `localCanRestore` is
            // true.
            val hasLocalBusinessData = localCanRestore &&
                BusinessLocalDataInspector.hasLocalBusinessData(
                    CoreDatabaseManager.database,
                    shopScope
                )
            val decision = BusinessRecoveryPolicy.decide(
                BusinessRecoveryRequest(
                    shopId,
                    localCanRestore,
                    hasLocalBusinessData,
                    verifiedMaster?.profile?.sn,
                    localCanRestore
                )
            )
            // Repeats the scope check after the database read and policy call, so a shop change
            // during that work is caught before returning.
            ShopDataScope.requireUnchanged(shopScope)
            decision
        }
    }

    suspend fun restoreDeskRuntimeFromBackend(): RealDataSyncTaskResult {
        val shopScope = ShopDataScope.captureToken()
        return withContext(Dispatchers.IO) {
            // `blockingGet` waits on an IO thread, using the token captured before the switch.
            RealDataSyncRepository().restoreDeskRuntimeFromBackend(shopScope).blockingGet()
        }
    }
}
