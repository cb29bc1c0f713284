/*
 * Logs whether an Ali push shop tag unbind succeeded; a null shopId is printed as null in the
 * success message, and failure only logs the SDK error.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.alibaba.sdk.android.push.CommonCallback
import com.selvero.xyxpos.core.log.CoreLogger

class UnbindAliPushShopTagCallback(
    private val shopId: Long?
) : CommonCallback {

    override fun onSuccess(response: String?) {
        CoreLogger.i(
            "RealDataMqttRefreshService",
            "ali push shop tag unbound shopId=$shopId"
        )
    }

    override fun onFailed(errorCode: String?, errorMessage: String?) {
        CoreLogger.w(
            "RealDataMqttRefreshService",
            "ali push shop tag unbind failed code=$errorCode message=$errorMessage"
        )
    }
}
