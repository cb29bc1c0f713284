/*
 * Handles pickup actions on the kitchen display. request turns order ids into targets and either
 * opens a selection or passes the one target to choose. choose submits calls at once and turns
 * other actions into a collect or undo-collect confirmation. confirm passes that confirmation to
 * submit, which sends the command in a coroutine. Each step re-reads the current shop-data token
 * and pickup snapshot, and stops if the token, shop or connection no longer match. Selection,
 * confirmation and the busy map are Compose state, so screens that read them recompose.
 */
package com.selvero.xyxpos.kds.component

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupManualCallPolicy
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.getDisplayNumber
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.kds.bean.KdsPickupConfirmation
import com.selvero.xyxpos.kds.bean.KdsPickupOrderSelection
import com.selvero.xyxpos.kds.bean.KdsPickupTarget
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

class KdsPickupOperations(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * When false, request, choose and confirm do nothing, but submits already running go on.
     */
    internal var enabled: Boolean = true
    /**
     * Keyed by token, order and action. A command stays here until its submit succeeds, so a retry
     * after a failure resends the same command id.
     */
    private val commands = mutableMapOf<Triple<ShopDataScopeToken, Long, PickupAction>, PickupCommand>()
    /**
     * Orders with a submit in flight, per token. An order listed here counts as busy and is not
     * submitted again.
     */
    private val pending = mutableStateMapOf<Pair<ShopDataScopeToken, Long>, Boolean>()
    var selection by mutableStateOf<KdsPickupOrderSelection?>(null)
        private set
    var confirmation by mutableStateOf<KdsPickupConfirmation?>(null)
        private set
    /**
     * False when no token is current.
     */
    fun isBusy(orderId: Long): Boolean = ShopDataScope.captureTokenOrNull()?.let { pending[it to orderId] == true } == true
    fun dismiss() {
        selection = null
        confirmation = null
    }

    fun request(orderIds: List<Long>, action: PickupAction) {
        if (!enabled) return
        val token = ShopDataScope.captureTokenOrNull() ?: return
        val snapshot = PickupRuntime.snapshot.value
        if (snapshot.shopId != token.shopId || !snapshot.connected) return
        // Duplicate ids are dropped first, so [7, 7] gives one target and skips the selection. A
        // missing order or a blank order number falls back to the id as text.
        val targets = orderIds.distinct().map { id ->
            val order = snapshot.ordersById[id]
            KdsPickupTarget(id, order?.getDisplayNumber() ?: id.toString(), order?.orderSn?.takeIf(String::isNotBlank) ?: id.toString())
        }
        // Two or more targets open a selection for the user. One target goes straight to choose,
        // and an empty list does nothing.
        if (targets.size > 1) selection = KdsPickupOrderSelection(targets, action, token) else targets.singleOrNull()?.also { choose(it, action, token) }
    }

    fun choose(target: KdsPickupTarget, action: PickupAction, origin: ShopDataScopeToken) {
        // Cleared before any check, so the selection closes even when the choice is then rejected.
        selection = null
        if (!enabled || ShopDataScope.captureTokenOrNull() != origin || isBusy(target.orderId)) return
        val snapshot = PickupRuntime.snapshot.value
        if (snapshot.shopId != origin.shopId) return
        val order = snapshot.ordersById[target.orderId] ?: return
        // A call needs no confirmation. Any other action is replaced below by collect or
        // undo-collect, chosen from the order's state.
        if (action == PickupAction.CALL) {
            submit(target, action, origin)
        } else {
            // An order that is not collected and not ready is refused. A collectedAt above 0 means
            // undo, whatever ready says. Otherwise it is collect.
            if (order.fact.collectedAt == 0L && !order.ready) {
                CoreProminentNoticeManager.showError(context.getString(R.string.pickup_not_ready))
                return
            }
            confirmation = KdsPickupConfirmation(target, if (order.fact.collectedAt > 0L) PickupAction.UNDO_COLLECT else PickupAction.COLLECT, origin)
        }
    }

    fun confirm() {
        val pending = confirmation ?: return
        // Cleared before submitting. When disabled, the confirmation is dropped without
        // submitting.
        confirmation = null
        if (enabled) submit(pending.target, pending.action, pending.token)
    }

    private fun submit(target: KdsPickupTarget, action: PickupAction, origin: ShopDataScopeToken) {
        // The checks are repeated because a confirmation can be accepted after the token or
        // snapshot has changed.
        if (ShopDataScope.captureTokenOrNull() != origin || pending[origin to target.orderId] == true) return
        val snapshot = PickupRuntime.snapshot.value
        val baseOrder = snapshot.ordersById[target.orderId] ?: return
        if (snapshot.shopId != origin.shopId || !snapshot.connected) return
        val key = Triple(origin, target.orderId, action)
        // Reuses the command left by an earlier failed attempt with the same key, so its id stays
        // the same.
        val command = commands.getOrPut(key) {
            PickupCommand(UUID.randomUUID().toString(), target.orderId, action)
        }
        val busyKey = origin to target.orderId
        // Marked busy before launching, so a second tap on the same order returns at the busy
        // check.
        pending[busyKey] = true
        scope.launchIsolated {
            try {
                // Stops before sending if the shop-data scope changed after the action was chosen.
                // The second check below keeps a success notice from showing under another scope.
                ShopDataScope.requireUnchanged(origin)
                // A missing submit handler throws here and ends in the failure notice.
                requireNotNull(PickupRuntime.submit).invoke(command)
                commands.remove(key)
                ShopDataScope.requireUnchanged(origin)
                val message = when (action) {
                    PickupAction.CALL -> R.string.pickup_call_success
                    PickupAction.COLLECT -> R.string.pickup_collect_success
                    else -> R.string.pickup_restore_success
                }
                CoreProminentNoticeManager.showSuccess(context.getString(message, target.displayNumber))
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                CoreLogger.e("KdsPickup", "取餐操作失败 token=$origin command=$command order=$baseOrder", e)
                // Failure notices show only while the originating token is still current.
                if (ShopDataScope.captureTokenOrNull() == origin) {
                    val cooldown = PickupManualCallPolicy.failureSeconds(e.message)
                    // A cooldown read from the error message takes priority. Otherwise the message
                    // text selects not-ready, master-required or a generic failure.
                    val text = if (cooldown != null) context.getString(R.string.pickup_call_cooldown, cooldown) else context.getString(if (e.message?.contains("PICKUP_NOT_READY") == true) R.string.pickup_not_ready else if (e.message?.contains("PICKUP_MASTER") == true) R.string.pickup_master_required else R.string.pickup_failed)
                    CoreProminentNoticeManager.showError(text)
                }
            } finally {
                // The key is also removed in the completion handler, so the busy flag clears even
                // if this block never runs.
                this@KdsPickupOperations.pending.remove(busyKey)
            }
        }.invokeOnCompletion { this@KdsPickupOperations.pending.remove(busyKey) }
    }
}
