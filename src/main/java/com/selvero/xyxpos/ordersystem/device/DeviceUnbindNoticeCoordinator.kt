/*
 * Handles a device-unbind business message for the current shop and resumes local cleanup
 * afterwards. accept decodes the notice and checks that it targets this shop and this device's
 * cached serial. It then checks activation and records a confirmed local notice only when the
 * result is Inactive. resume launches a recovery task that completes the local unbind once a
 * reported local record exists. Both share one IO scope whose recovery tasks are keyed by the shop
 * token.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.IndependentRecoveryTasks
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceUnbindNotice
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.activation.ActivationCheckResult
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository
import com.selvero.xyxpos.sync.message.BusinessMessage
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

object DeviceUnbindNoticeCoordinator {
    /**
     * The SupervisorJob keeps one failed task from cancelling the others, and uncaught failures go
     * to the named handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("DeviceUnbindNotice"))
    private val recovery = IndependentRecoveryTasks(scope)

    /**
     * Any exception thrown here, whether from decoding, a require or error, reaches the caller, so
     * a notice is never silently dropped.
     */
    suspend fun accept(context: Context, message: BusinessMessage, token: ShopDataScopeToken) = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val notice = CoreDeviceUnbindNotice.decode(message.body)
        // Stops before any cross-check if the active shop scope changed after the token was
        // issued.
        ShopDataScope.requireUnchanged(token)
        // Both the decoded notice and the message envelope must name the token's shop, or an
        // IllegalArgumentException is thrown.
        require(notice.shopId == token.shopId && message.shopId == token.shopId)
        // With no cached assigned device there is nothing to compare, so this throws.
        val local = requireNotNull(DeviceRegistrationResolver.loadCachedAssignedDevice(app))
        require(local.sn == notice.targetSn) { "解绑通知目标与本机不一致 notice=$notice local=$local" }
        when (val check = ActivationRepository.checkActivation(app)) {
            is ActivationCheckResult.Inactive -> {
                // The scope is checked again because the suspending activation call may have
                // outlasted a shop switch.
                ShopDataScope.requireUnchanged(token)
                CoreDeviceUnbindStore.recordConfirmedLocalNotice(
                    app,
                    token,
                    notice,
                    CoreDeviceRuntimeInfo(
                        sn = local.sn,
                        deviceId = local.id,
                        displayName = local.name,
                        deviceTypeCode = local.type,
                        ipText = "",
                        isHost = OrderSyncTaskService.currentLocalIsHost(),
                        isLocal = true,
                        isOnline = false,
                    ),
                )
            }

            is ActivationCheckResult.Active -> {
                // Activation is still valid, so the notice is only logged and nothing is stored.
                CoreLogger.i("DeviceUnbindNotice", "当前激活有效，结束旧解绑通知 token=$token notice=$notice")
            }

            is ActivationCheckResult.Failed -> {
                // Throwing makes accept fail instead of treating the check as done.
                error("解绑通知核验未完成，保留发送责任 token=$token notice=$notice result=$check")
            }
        }
    }

    fun resume(context: Context, token: ShopDataScopeToken) {
        // The flag is captured by validate, which skips the scope check once the body has
        // finished.
        var cleanupCompleted = false
        recovery.launch(
            name = "confirmedLocalDeviceUnbind",
            identity = token,
            validate = {
                if (!cleanupCompleted) {
                    ShopDataScope.requireUnchanged(token)
                }
            },
            failed = { _, failure ->
                CoreLogger.e("DeviceUnbindNotice", "本机解绑清理未完成 token=$token", failure)
            },
        ) {
            val app = context.applicationContext
            val pending = CoreDeviceUnbindStore.read(app, token.shopId)
            // Only a record marked both local and reported triggers completion; an empty store
            // just marks cleanup done.
            val localReported = pending.any { it.getBooleanValue("isLocal") && it.getBooleanValue("reported") }
            if (localReported) {
                DeviceUnbindUploader.completeLocal(app, token)
            }
            // This is reached only if completeLocal returns normally; on failure the flag stays
            // false.
            cleanupCompleted = true
        }
    }
}
