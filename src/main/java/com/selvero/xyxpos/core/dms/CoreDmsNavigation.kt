package com.selvero.xyxpos.core.dms

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.deviceprovidor.DmsProviderContract

/**
 * 打开设备管理（DMS）应用首页；未安装或无法打开时提示打开失败。
 */
object CoreDmsNavigation {
    private const val TAG = "CoreDms"

    fun openHome(context: Context) {
        val launch = context.packageManager.getLaunchIntentForPackage(DmsProviderContract.DMS_PACKAGE)
        if (launch == null) {
            CoreLogger.w(TAG, "DMS 应用未安装 package=${DmsProviderContract.DMS_PACKAGE}")
            CoreProminentNoticeManager.showError(context.getString(R.string.core_page_open_failed_retry))
            return
        }
        // Outside an activity the start needs its own task.
        if (context !is Activity) launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(launch)
        } catch (error: Exception) {
            CoreLogger.e(TAG, "打开 DMS 首页失败", error)
            CoreProminentNoticeManager.showError(context.getString(R.string.core_page_open_failed_retry))
        }
    }
}

/**
 * The cashier and waiter reach DMS from their menu, so settings show the entry only for the other
 * purposes, and never while the device type is unresolved.
 */
fun showDmsEntryInSettings(deviceType: BackendDeviceType?, hasDeviceType: Boolean): Boolean =
    hasDeviceType && deviceType != null &&
        deviceType != BackendDeviceType.CASHIER && deviceType != BackendDeviceType.SERVER
