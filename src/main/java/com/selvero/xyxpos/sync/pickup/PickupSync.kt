package com.selvero.xyxpos.sync.pickup

import android.content.Context
import com.selvero.xyxpos.core.coroutine.collectIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.pickup.PickupCall
import com.selvero.xyxpos.core.pickup.PickupLocalSettings
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupSnapshot
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

internal object PickupSync {
    /**
     * Clears the published pickup state and the cached sync markers whenever the shop
     * binding generation changes. The current value is skipped, so only later changes reset.
     */
    private suspend fun collectBindingGenerationReset() {
        ShopDataScope.bindingGenerationState
            .drop(1)
            .collectIsolated {
                PickupRuntime.publish(PickupSnapshot())
                PickupRuntime.screenConfigured(null)
                cache = null
                // The three markers are reset together under the object's lock, so code holding
                // that same lock never sees only some of them cleared.
                synchronized(this) {
                    lastApplied = ""
                    lastSequence = 0
                    lastRemoteSession = 0
                }
            }
    }

    /**
     * Refreshes the pickup rules each time the internet validation state changes,
     * provided a sync manager, a shop scope token and a local leader fence token exist.
     */
    private suspend fun collectInternetValidation(provider: () -> MasterSlaveSyncManager?) {
        CoreConnectivityMonitor.state
            .map { it.internetValidation }
            .distinctUntilChanged()
            .collectIsolated {
                // If any of these is missing, this state is skipped. distinctUntilChanged means
                // there is no retry until the validation state changes again.
                val manager = provider() ?: return@collectIsolated
                val token = ShopDataScope.captureTokenOrNull() ?: return@collectIsolated
                val localLeaderToken = manager.currentLocalLeaderFenceToken() ?: return@collectIsolated
                val origin = Origin(
                    manager = manager,
                    token = token,
                    database = CoreDatabaseManager.database,
                    localLeaderToken = localLeaderToken,
                )
                refreshRules(origin)
            }
    }

    private suspend fun handlePickupCall(
        provider: () -> MasterSlaveSyncManager?,
        context: Context,
        call: PickupCall,
    ) {
        val manager = provider() ?: return
        // Without a role decision or local profile, the call is dropped, not queued.
        val decision = manager.latestRoleDecision ?: return
        val local = decision.localProfile ?: return
        // POS terminals always load voice settings. Sub-devices load them only if
        // canPlayPickupOnTerminal allows it, and then with the queue shown. Any other device type
        // plays nothing.
        val settings = when (local.deviceType) {
            SyncDeviceType.POS -> PickupLocalSettings.loadVoice(context)
            SyncDeviceType.SUB_DEVICE -> local.takeIf(::canPlayPickupOnTerminal)
                ?.let { PickupLocalSettings.loadVoice(context, showQueue = true) }
            else -> null
        } ?: return
        // Checked again when speaking: the manager, the local profile and the voice
        // settings must still be the ones this call was prepared with.
        PickupLocalSettings.speak(context, call, settings) {
            // This checks identity, not equality: a replaced manager instance stops the speech
            // even if it would compare equal.
            managerProvider() === manager &&
                manager.latestRoleDecision?.localProfile?.run {
                    sn == local.sn && deviceType == local.deviceType &&
                        shopId == local.shopId &&
                        canPlayPickupOnTerminal(this)
                } == true &&
                PickupLocalSettings.voice == settings
        }
    }
}
