/*
 * Reports pending device-unbind records for one shop scope and cleans up after the report is
 * confirmed. `flush` and `cleanupConfirmed` both hand callbacks to one shared
 * `DeviceUnbindBatchRecovery`: reading from `CoreDeviceUnbindStore`, choosing a route, sending a
 * batch of serial numbers, confirming request ids, and per-record cleanup. Each callback checks
 * the `ShopDataScopeToken` first, so work is tied to the scope that was captured. `completeLocal`
 * handles the case where this device unbinds itself: it clears local data and opens the activation
 * screen.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import android.content.Intent

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.sync.order.OrderSyncTaskService

import org.json.JSONArray

object DeviceUnbindUploader {
    /**
     * Single instance, so `flush` and `cleanupConfirmed` both go through the same recovery object.
     */
    private val recovery = DeviceUnbindBatchRecovery()

    suspend fun cleanupConfirmed(
        context: Context,
        token: ShopDataScopeToken,
    ) = recovery.cleanupConfirmed(
        token = token,
        read = { CoreDeviceUnbindStore.read(context, token.shopId) },
        cleanup = { cleanupConfirmedMember(context, token, it) },
        cleanupFailed = { record, throwable ->
            CoreLogger.e("DeviceUnbind", "解绑成功后清理失败 shopId=${token.shopId} record=$record", throwable)
        },
    )

    suspend fun flush(
        context: Context,
        token: ShopDataScopeToken,
    ) {
        // Checks the scope before any record is read, so a batch from a stale shop scope is never
        // started.
        ShopDataScope.requireUnchanged(token)
        recovery.recover(
            token = token,
            read = { CoreDeviceUnbindStore.read(context, token.shopId) },
            route = { currentRoute(token) },
            send = { route, snList ->
                ShopDataScope.requireUnchanged(token)
                if (route.localHost) {
                    // A local-host route sends straight to the backend; any other route forwards
                    // the batch to the master device named in the route.
                    sendDeviceUnbindBackend(snList, token)
                } else {
                    val response = OrderSyncTaskService.requestDeviceControl(
                        masterSn = route.masterSn,
                        action = "UNBIND_DEVICES",
                        body = org.json.JSONObject().put("sns", JSONArray(snList)),
                        context = OrderSyncTaskService.captureDeviceControlRequest(token),
                    )
                    // `optBoolean` yields false when "success" is absent, so a reply without the
                    // flag fails the `check` just like an explicit false.
                    check(response.optBoolean("success")) { "解绑主机未确认成功 master=${route.masterSn} response=$response" }
                }
            },
            confirm = { requestIds -> CoreDeviceUnbindStore.confirm(context, token.shopId, requestIds) },
            cleanup = { cleanupConfirmedMember(context, token, it) },
            cleanupFailed = { record, throwable ->
                CoreLogger.e("DeviceUnbind", "解绑成功后清理失败 shopId=${token.shopId} record=$record", throwable)
            },
            complete = { completeLocal(context, token) },
            failed = { snList, throwable ->
                CoreLogger.e("DeviceUnbind", "解绑批次上报失败 shopId=${token.shopId} batch=$snList", throwable)
            },
        )
    }

    private fun currentRoute(token: ShopDataScopeToken): DeviceBackendRoute? {
        // If the active scope no longer equals the token, no route is returned rather than
        // resolving one for another shop.
        if (ShopDataScope.captureTokenOrNull() != token) return null
        return resolveDeviceBackendRoute(
            token = token,
            runtime = OrderSyncTaskService.currentLocalRuntimeState(),
            connectedMasterSn = { OrderSyncTaskService.currentConnectedMasterSn() },
        )
    }

    // Runs only when this device's own unbind was reported and no other record is still pending.
    internal suspend fun completeLocal(
        context: Context,
        token: ShopDataScopeToken,
    ) {
        ShopDataScope.requireUnchanged(token)
        val records = CoreDeviceUnbindStore.read(context, token.shopId)
        val reported = records.filter { it.getBooleanValue("reported") }
        // Without a reported record flagged as local, this device is not being unbound, so nothing
        // happens.
        if (reported.none { it.getBooleanValue("isLocal") }) return
        if (records.any { !it.getBooleanValue("isLocal") && !it.getBooleanValue("reported") }) return
        // Only the serial numbers of reported records leave the runtime roster.
        DeviceRuntimeRosterStore.remove(context, token, reported.map { it.getString("sn") }.toSet())
        val cleanup = DeviceUnbindCleanupManager.clearForServerDeactivation(context, token.generation)
        // An incomplete cleanup throws here, so the activation screen is never opened over partly
        // cleared data.
        check(cleanup.completed) { "本机解绑后的本地清理尚未完成" }
        val activationToken = cleanup.generation
        // The flags start a fresh task and clear the old one, so the previous screens are not left
        // on the back stack.
        ShopDataScope.withActiveBindingGeneration(activationToken) {
            context.startActivity(
                Intent(context, ActivationActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
        }
    }

    private suspend fun cleanupConfirmedMember(
        context: Context,
        token: ShopDataScopeToken,
        record: JSONObject,
    ) {
        ShopDataScope.requireUnchanged(token)
        // The notice is enqueued and the member removed before the store entry is deleted, so a
        // failure in either step leaves the confirmed record in the store.
        OrderSyncTaskService.enqueueDeviceUnbindNotice(
            CoreDeviceUnbindNotice(
                requestId = record.getString("requestId"),
                shopId = token.shopId,
                targetSn = record.getString("sn"),
                targetDeviceId = record.getLong("deviceId"),
            ),
            token = token,
        )
        DeviceLocalMemberCleanup.remove(context, token, record.getString("sn"))
        // The confirmed record is deleted only while the scope still matches the token.
        ShopDataScope.withUnchanged(token) {
            CoreDeviceUnbindStore.removeConfirmed(context, token.shopId, setOf(record.getString("requestId")))
        }
    }
}
