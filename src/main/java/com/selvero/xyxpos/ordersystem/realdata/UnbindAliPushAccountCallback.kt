/*
 * Logs whether an Ali push account unbind succeeded, including the account on success and the SDK
 * error code and message on failure; it takes no further action in either case.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.alibaba.sdk.android.push.CommonCallback
import com.selvero.xyxpos.core.log.CoreLogger

class UnbindAliPushAccountCallback(
    private val account: String
) : CommonCallback {

    override fun onSuccess(response: String?) {
        CoreLogger.i(
            "RealDataMqttRefreshService",
            "ali push account unbound account=$account"
        )
    }

    override fun onFailed(errorCode: String?, errorMessage: String?) {
        CoreLogger.w(
            "RealDataMqttRefreshService",
            "ali push account unbind failed code=$errorCode message=$errorMessage"
        )
    }
}
