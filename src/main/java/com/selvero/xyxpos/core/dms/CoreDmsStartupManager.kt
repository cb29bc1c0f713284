/*
 * Asks the device management app, when installed, to start in the background by sending it a
 * package-targeted broadcast that carries this app's provider authority.
 */
package com.selvero.xyxpos.core.dms

import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.deviceprovidor.DmsProviderContract

/**
 * 启动后请求设备管理（DMS）应用在后台启动，以便它读取本应用的内容提供者；未安装时什么也不做。
 */
object CoreDmsStartupManager {
    private const val TAG = "CoreDms"

    fun requestStart(context: Context) {
        val appContext = context.applicationContext
        // A missing launch intent is taken to mean the app is not installed, and then no broadcast
        // is sent.
        val installed = appContext.packageManager.getLaunchIntentForPackage(DmsProviderContract.DMS_PACKAGE) != null
        if (!installed) {
            CoreLogger.i(TAG, "DMS 应用未安装，跳过后台启动 package=${DmsProviderContract.DMS_PACKAGE}")
            return
        }
        // Delivery is limited to the DMS package.
        appContext.sendBroadcast(
            Intent(DmsProviderContract.ACTION_REQUEST_START)
                .setPackage(DmsProviderContract.DMS_PACKAGE)
                .putExtra(DmsProviderContract.EXTRA_AUTHORITY, DmsProviderContract.AUTHORITY)
        )
        CoreLogger.i(TAG, "已请求 DMS 后台启动")
    }
}
