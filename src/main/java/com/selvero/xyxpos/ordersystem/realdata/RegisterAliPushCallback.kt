/*
 * Handles the result of registering one backend push identity with the Alibaba CloudPushService.
 * On success it sets the shared registered flag and clears the registering flag. If the service is
 * shutting down or the identity is no longer current, it then removes the push bindings; otherwise
 * it cancels any pending binding retry and binds the account. On failure it only marks Ali push as
 * disconnected and logs, and no retry is scheduled here.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor

internal class RegisterAliPushCallback(
    private val pushService: CloudPushService,
    private val service: RealDataMqttRefreshService,
    private val identity: BackendPushIdentity
) : CommonCallback {

    override fun onSuccess(response: String?) {
        RealDataMqttRefreshService.aliPushRegistered.set(true)
        RealDataMqttRefreshService.aliPushRegistering.set(false)
        CoreLogger.i(
            "RealDataMqttRefreshService",
            "ali push register success deviceId=${pushService.deviceId}"
        )
        // The flags are set before this check, so a late registration is still recorded even when
        // its result is discarded.
        if (service.preparedShutdown ||
            !BackendPushRolePolicy.isCurrentIdentity(service.applicationContext, identity)
        ) {
            CoreLogger.i(
                "RealDataMqttRefreshService",
                "unbind ali push after late sdk register callback"
            )
            RealDataMqttRefreshService.unbindAliPushBindings()
            return
        }
        service.cancelAliPushBindingRetry()
        service.bindAliPushAccount(pushService, identity)
    }

    override fun onFailed(errorCode: String?, errorMessage: String?) {
        CoreServerPushConnectionMonitor.updateAliPushConnected(false)
        CoreLogger.w(
            "RealDataMqttRefreshService",
            "ali push register failed code=$errorCode, message=$errorMessage; wait for sdk retry"
        )
    }
}
