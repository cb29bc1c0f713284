/*
 * Holds process-wide pickup state in flows: the latest snapshot, the local screen setting and a
 * buffered stream of incoming calls. Other code installs the nullable suspend hooks and observes
 * the read-only flows. called() filters each call through PickupPolicy against the active shop. It
 * then drops repeats of the same shop and id within 30 seconds and emits without suspending.
 */
package com.selvero.xyxpos.core.pickup

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

object PickupRuntime {
    private val state = MutableStateFlow(PickupSnapshot())
    /**
     * With no subscribers, tryEmit succeeds and the call is discarded. With subscribers, it fails
     * only once the 32 extra slots are full.
     */
    private val events = MutableSharedFlow<PickupCall>(extraBufferCapacity = 32)
    private val screen = MutableStateFlow<PickupLocalScreen?>(null)

    @Volatile
    var refresh: (suspend () -> Unit)? = null
    @Volatile
    var submit: (suspend (PickupCommand) -> Unit)? = null
    @Volatile
    var saveScreens: (suspend (List<PickupScreenConfig>) -> Unit)? = null
    @Volatile
    var reloadRules: (suspend () -> Unit)? = null
    @Volatile
    var prepareRulesUpdate: ((CoreRoomDatabase, ShopDataScopeToken) -> (PickupRules) -> Boolean)? = null
    @Volatile
    var saveAutoCallRule: (suspend (String) -> Unit)? = null

    private val recentCalls = LinkedHashMap<String, Long>()

    val snapshot: StateFlow<PickupSnapshot> = state.asStateFlow()
    val calls: SharedFlow<PickupCall> = events.asSharedFlow()
    val localScreen: StateFlow<PickupLocalScreen?> = screen.asStateFlow()

    fun publish(value: PickupSnapshot) {
        state.value = value
    }

    fun screenConfigured(value: PickupLocalScreen?) {
        screen.value = value
    }

    @Synchronized
    fun called(value: PickupCall) {
        val now = System.currentTimeMillis()
        // Forget calls older than 30 seconds so they can be shown again
        recentCalls.entries.removeAll { now - it.value > 30_000L }
        val key = "${value.shopId}:${value.id}"
        // Falls back to the published snapshot's shop when no scope token is captured.
        val activeShopId = ShopDataScope.captureTokenOrNull()?.shopId
            ?: state.value.shopId
        val playable = PickupPolicy.canPlay(value, activeShopId, now)
        if (!playable) return
        // Checked after the policy, so rejected calls are never recorded and may pass later.
        if (recentCalls.containsKey(key)) return
        recentCalls[key] = now
        // Caps memory at 512 keys by evicting the oldest insertion.
        if (recentCalls.size > 512) {
            recentCalls.remove(recentCalls.keys.first())
        }
        // A dropped call stays recorded, so a repeat within 30 seconds is also skipped.
        if (!events.tryEmit(value)) {
            CoreLogger.w("PickupRuntime", "实时叫号队列已满，未展示 call=$value")
        }
    }
}
