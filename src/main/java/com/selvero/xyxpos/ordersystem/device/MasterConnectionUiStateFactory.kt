/*
 * Builds the master connection UI state from three sources: the persisted master record, the sync
 * service's runtime snapshot and the device roster store. The shop token is captured first. The
 * scope is then re-checked before either result is returned, and a failed check throws instead of
 * returning state.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.model.isSameSyncScope
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the master evidence on the IO dispatcher under the captured shop token and rejects the
 *  result when the shop scope or the local role decision changes while it is being read. */
internal suspend fun loadMasterConnectionUiState(context: Context): MasterConnectionUiState {
    // The token is taken before the dispatcher switch, so every read uses the shop that was
    // current at call time.
    val token = ShopDataScope.captureToken()
    return withContext(Dispatchers.IO) {
        val store = SyncLocalConfigStore(context.applicationContext)
        val persisted = store.loadMasterState(token.shopId)
        val runtime = OrderSyncTaskService.readLocalRuntimeSnapshot()
        // With no role decision, selection is never required, and only a persisted master serial
        // counts as a known master.
        val decision = runtime.roleDecision ?: run {
            ShopDataScope.requireUnchanged(token)
            return@withContext MasterConnectionUiState(
                hasKnownMaster = !persisted?.sn.isNullOrBlank(),
            )
        }
        check(decision.localProfile.shopId == token.shopId) {
            "主机检查的运行店铺已变化 token=$token local=${decision.localProfile}"
        }
        // A host peer in the same sync scope, from either peer list, counts as a known master.
        // Failing that, the roster store's record for this token is used.
        val knownMasterPresent = (runtime.knownPeers + runtime.peers).any {
            it.profile.isHost == true && isSameSyncScope(decision.localProfile, it.profile)
        } || DeviceRuntimeRosterStore.hasKnownMaster(context.applicationContext, token)
        ShopDataScope.requireUnchanged(token)
        // The role decision is read again after the reads. If it differs from the one used, check
        // throws.
        check(OrderSyncTaskService.readLocalRuntimeSnapshot().roleDecision == decision) {
            "主机检查期间角色已变化"
        }
        val requireSelection = requiresMasterSelection(persisted?.sn, decision, knownMasterPresent)
        // Being the host, or having a selected master peer, also counts as knowing a master.
        MasterConnectionUiState(
            requiresMasterSelection = requireSelection,
            hasKnownMaster = !persisted?.sn.isNullOrBlank() ||
                knownMasterPresent ||
                decision.selectedMasterPeer != null ||
                decision.localProfile.isHost == true,
        )
    }
}
