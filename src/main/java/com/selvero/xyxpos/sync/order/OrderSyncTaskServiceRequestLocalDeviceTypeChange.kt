/*
 * Carries out a request to change this device's type within a master/slave sync setup. A host
 * applies the change itself. Any other device finds a master, either from the current role
 * decision or, failing that, by probing the remembered master or rediscovering peers. It then
 * sends a DEVICE_TYPE_CHANGE_REQUEST to that master and waits for an acknowledgement through an
 * entry in the shared pendingDeviceTypeChanges map. If the master cannot be found, reached or
 * heard from, deferUntilMasterAvailable records the change locally. The origin context is checked
 * again after every step that can suspend.
 */
package com.selvero.xyxpos.sync.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.device.CoreCurrentDeviceTypeManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.MasterSlaveSyncManager
import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWait
import com.selvero.xyxpos.sync.core.DeviceTypeChangeWaitKey
import com.selvero.xyxpos.sync.model.SyncDeviceCapability
import com.selvero.xyxpos.sync.model.SyncRoleDecision
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Returns true when the change was applied here as host, or when the master acknowledged it within
 * 10 seconds. Returns false when it was deferred. Throws when there is no role decision, the
 * requestId is missing or blank, the identity does not match, or the master is unusable.
 */
internal suspend fun CoroutineScope.requestLocalDeviceTypeChange(
    origin: DeviceControlRequestContext,
    manager: MasterSlaveSyncManager,
    body: String,
    token: ShopDataScopeToken
): Boolean {
    currentCoroutineContext().ensureActive()
    origin.requireCurrent()
    val decision = manager.latestRoleDecision
        ?: error("主机尚未就绪")
    val envelope = JSON.parseObject(body)
    val requestId = envelope.getString("requestId")?.takeIf(String::isNotBlank)
        ?: error("设备用途请求缺少请求编号")
    val requestedShopId = envelope.getLong("shopId")
    val requestedSn = envelope.getString("sn")
    // A missing shopId fails this check, as does a shopId differing from the token's or an sn
    // differing from the local profile's.
    if (requestedShopId == null ||
        requestedShopId != token.shopId ||
        requestedSn != decision.localProfile.sn
    ) {
        error("设备用途请求与本机身份不一致")
    }
    val localProfile = decision.localProfile
    // A null isHost is treated as not host.
    if (localProfile.isHost == true) {
        CoreCurrentDeviceTypeManager.applyPeerTypeChange(
            sourceSn = localProfile.sn,
            body = body,
            token = token,
            validateOrigin = { origin.requireCurrent() }
        )
        return true
    }
    var master = decision.selectedMasterPeer?.profile
    if (master == null) {
        val appContext = OrderSyncTaskService.applicationContext
        // The remembered master is used only when its shop matches the token; a null application
        // context skips this lookup entirely.
        val currentMaster = appContext
            ?.let { SyncLocalConfigStore(it).loadMasterState() }
            ?.takeIf { it.shopId == token.shopId }
        val knownMaster = currentMaster?.let { state ->
            manager.knownPeers.firstOrNull { peer ->
                peer.profile.sn == state.sn && peer.profile.shopId == token.shopId
            }
        }
        if (knownMaster != null) {
            // Probe the remembered master directly instead of a full discovery.
            runCatching { manager.probeDevicePresence(knownMaster.profile.sn) }
                .onFailure { cause ->
                    if (cause is CancellationException) throw cause
                    CoreLogger.e(
                        "OrderSyncTaskService",
                        "设备用途请求定向探测主机失败 master=${knownMaster.profile.sn} body=$body",
                        cause
                    )
                }
        } else {
            // The remembered master is not among the known peers, so rediscover.
            runCatching { manager.refreshPeers() }
                .onFailure { cause ->
                    if (cause is CancellationException) throw cause
                    CoreLogger.e(
                        "OrderSyncTaskService",
                        "设备用途请求重新发现主机失败 body=$body",
                        cause
                    )
                }
        }
        origin.requireCurrent()
        // The decision is re-read only if the service still holds this same manager instance. If
        // the manager was replaced, master stays null and the request is deferred.
        master = OrderSyncTaskService.syncManager.takeIf { it === manager }
            ?.latestRoleDecision
            ?.selectedMasterPeer
            ?.profile
        if (master == null) {
            deferUntilMasterAvailable(
                origin = origin,
                decision = decision,
                body = body,
                token = token,
                requestId = requestId,
                reason = "master_not_confirmed_after_probe"
            )
            return false
        }
    }
    // Even a master taken from the decision must belong to the token's shop and report itself as
    // host.
    if (master.shopId != token.shopId || master.isHost != true) error("没有可用的主机")
    if (SyncDeviceCapability.DEVICE_TYPE_CHANGE_V2 !in master.capabilities) {
        error("POS 主机需要升级后才能修改设备用途")
    }
    val message = OrderSyncTaskService.businessMessageManager.buildMessage(
        type = BusinessMessageType.DEVICE_TYPE_CHANGE_REQUEST,
        body = body,
        targetSns = setOf(master.sn),
    )
    val acknowledgement = CompletableDeferred<Unit>()
    // The key includes the message id, so waits for different messages never collide. The entry is
    // stored before dispatch, so it is already present when the message goes out.
    val waitKey = DeviceTypeChangeWaitKey(manager, token, message.messageId)
    val wait = DeviceTypeChangeWait(
        key = waitKey,
        origin = origin,
        localSn = localProfile.sn,
        requestId = requestId,
        masterSn = master.sn,
        masterSinceMillis = master.masterSinceMillis,
        requestBody = body,
        completion = acknowledgement
    )
    OrderSyncTaskService.pendingDeviceTypeChanges[waitKey] = wait
    try {
        val result = try {
            origin.requireCurrent()
            OrderSyncTaskService.businessMessageManager.dispatch(message, token, origin)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            CoreLogger.e(
                "OrderSyncTaskService",
                "设备用途请求暂未送达主机 requestId=$requestId master=${master.sn} body=$body",
                error
            )
            deferUntilMasterAvailable(
                origin = origin,
                decision = decision,
                body = body,
                token = token,
                requestId = requestId,
                reason = "transport_failure"
            )
            return false
        }
        // A dispatch that returns without failing but does not report success for every target is
        // treated like a transport failure.
        if (!result.isAllSuccess()) {
            deferUntilMasterAvailable(
                origin = origin,
                decision = decision,
                body = body,
                token = token,
                requestId = requestId,
                reason = "delivery_unconfirmed result=$result"
            )
            return false
        }
        // withTimeoutOrNull gives null after 10 000 ms, which becomes false.
        val succeeded = withTimeoutOrNull(10_000) {
            acknowledgement.await()
            true
        } ?: false
        if (!succeeded) {
            deferUntilMasterAvailable(
                origin = origin,
                decision = decision,
                body = body,
                token = token,
                requestId = requestId,
                reason = "master_result_timeout"
            )
        }
        // The origin check runs only on success, so a stale origin throws even after the master
        // has acknowledged.
        if (succeeded) origin.requireCurrent()
        return succeeded
    } finally {
        // Two-argument remove deletes the entry only while the key still maps to this wait,
        // leaving any newer wait under the same key in place.
        OrderSyncTaskService.pendingDeviceTypeChanges.remove(waitKey, wait)
    }
}

/**
 * Records the change locally through the runtime bridge under the local sn and logs the reason as
 * a warning. The origin is checked before recording, and a check is also handed to the bridge as a
 * callback.
 */
private suspend fun deferUntilMasterAvailable(
    origin: DeviceControlRequestContext,
    decision: SyncRoleDecision,
    body: String,
    token: ShopDataScopeToken,
    requestId: String,
    reason: String
) {
    origin.requireCurrent()
    CoreDeviceRuntimeBridge.recordDeviceTypeChange(
        sourceSn = decision.localProfile.sn,
        body = body,
        token = token
    ) {
        origin.requireCurrent()
    }
    CoreLogger.w(
        "OrderSyncTaskService",
        "设备用途待主机同步 reason=$reason requestId=$requestId body=$body"
    )
}
