package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceUnbindRequest
import com.selvero.xyxpos.core.device.CoreDeviceUnbindResult
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.ordersystem.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Validates an unbind request against the current shop, returns success early when there is
 * nothing left to unbind, and otherwise records the unbind and schedules an upload. Any thrown
 * error becomes an unsuccessful result.
 */
object DeviceUnbindCoordinator {
    suspend fun delete(context: Context, request: CoreDeviceUnbindRequest): CoreDeviceUnbindResult = withContext(Dispatchers.IO) {
        runCatching {
            val appContext = context.applicationContext
            val shopId = ShopDataScope.requireCurrentShopId()
            require(request.shopId == shopId) {
                "解绑设备店铺不一致：expected=$shopId, actual=${request.shopId}"
            }
            // The token is captured before the lookups so that requireUnchanged below can detect a
            // shop switch that happens while they run.
            val token = ShopDataScope.captureToken()
            require(request.sn.isNotBlank()) { "解绑设备缺少 SN" }
            // An unbind already recorded for this SN counts as done.
            if (CoreDeviceUnbindStore.read(appContext, shopId).any { it.getString("sn") == request.sn }) {
                return@runCatching CoreDeviceUnbindResult(success = true)
            }
            // If the directory has no device with this SN, only local member data for that SN is
            // removed, and the unbind still counts as a success.
            val device = DeviceDirectoryRepository.loadLocalDevices().firstOrNull { it.sn == request.sn }
            if (device == null) {
                DeviceLocalMemberCleanup.remove(appContext, token, request.sn)
                return@runCatching CoreDeviceUnbindResult(success = true)
            }
            // A null request deviceId skips this check. A mismatch means the directory changed
            // after the caller loaded it.
            check(request.deviceId == null || device.deviceId == request.deviceId) {
                "目标设备 ID 已变化，请刷新后重试"
            }
            ShopDataScope.requireUnchanged(token)
            if (device.unbindPending) return@runCatching CoreDeviceUnbindResult(success = true)
            run {
                // A device without a deviceId is only cleaned up locally and is never recorded or
                // uploaded.
                if (device.deviceId == null) {
                    DeviceLocalMemberCleanup.remove(appContext, token, device.sn)
                    return@runCatching CoreDeviceUnbindResult(success = true)
                }
                // Once recorded, the SN is found by the store check above, so repeated requests
                // return early.
                CoreDeviceUnbindStore.record(appContext, shopId, device)
                DeviceLocalUploadManager.schedulePendingLocalDeviceUpload(appContext, true)
                CoreDeviceUnbindResult(success = true, message = "")
            }
        }.getOrElse { error ->
            if (error is CancellationException) throw error
            // Cancellation was rethrown just above, so only real failures get here to be logged.
            CoreLogger.e("DeviceUnbind", "设备解绑失败 request=$request", error)
            // The message uses the text taken from the request failure, or a generic sync-failure
            // string if there is none.
            CoreDeviceUnbindResult(
                success = false,
                message = error.requestFailureTextOrNull()?.resolve(context)
                    ?: context.getString(R.string.app_sync_operation_failed)
            )
        }
    }
}
