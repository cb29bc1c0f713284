/*
 * Installs a check in CoreBackendAuthority that compares the captured shop token with the local
 * sync runtime state. Rejected requests are logged and then failed with an IOException. The check
 * applies only after initialize() has run.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreBackendAuthority
import com.selvero.xyxpos.core.network.backendBusinessPath
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import java.io.IOException

object DeviceBackendAuthority {
    fun initialize() {
        // Assigning replaces any earlier check. Token and runtime are read again on every call, so
        // later binding or role changes apply without calling initialize() again.
        CoreBackendAuthority.requireAllowed = { request ->
            val token = ShopDataScope.captureTokenOrNull()
            val runtime = OrderSyncTaskService.currentLocalRuntimeState()
            // Backend access needs a runtime bound to the current shop scope, and either an ad display or a ready host
            val allowed = token != null &&
                    runtime != null &&
                    runtime.shopId == token.shopId &&
                    runtime.bindingGeneration == token.generation &&
                    (
                        runtime.deviceType == SyncDeviceType.AD_DISPLAY ||
                            (runtime.isHost == true && runtime.roleReady)
                        )
            val path = backendBusinessPath(request)
            if (!CoreBackendAuthority.isRequestAllowed(allowed, path)) {
                // The final verdict comes from isRequestAllowed, which receives both the computed
                // eligibility and the request path.
                CoreLogger.e(
                    "DeviceBackendAuthority",
                    "后台请求主机资格不满足 method=${request.method} url=${request.url} token=$token runtime=$runtime",
                )
                // The log above records the full URL, token and runtime, but the thrown message
                // carries only the encoded path.
                throw IOException("BACKEND_REQUIRES_MASTER path=${request.url.encodedPath}")
            }
        }
    }
}
