/*
 * Decides, from local storage only, whether this device has a usable registered identity. Both
 * entry points run the same check. The strict binding snapshot must accept the current shop and
 * the trimmed hardware serial, and the cached device record must then agree with it field by
 * field. resolveAssignedDevice runs this check on the IO dispatcher and logs a warning when it
 * fails.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设备注册身份解析入口。
 */
object DeviceRegistrationResolver {
    private const val TAG = "DeviceRegistration"

    /**
     * 只读取已经持久化并校验通过的设备身份。
     */
    fun loadCachedAssignedDevice(context: Context): DeviceRemoteInfo? {
        val appContext = context.applicationContext
        return appContext.loadTrustedAssignedDevice()
    }

    /**
     * 在 IO 线程读取校验通过的设备身份；[refreshIfMissing] 仅记录在身份缺失的日志中。
     */
    suspend fun resolveAssignedDevice(
        context: Context,
        refreshIfMissing: Boolean
    ): DeviceRemoteInfo? = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val trustedDevice = appContext.loadTrustedAssignedDevice()
        // A trusted record ends the block here, so only a failed check reaches the warning and the
        // null result.
        if (trustedDevice != null) return@withContext trustedDevice

        CoreLogger.w(
            TAG,
            "设备注册身份不可用，严格绑定字段不完整或与当前硬件、店铺不一致 refreshIfMissing=$refreshIfMissing"
        )
        null
    }
}

/**
 * 只有通过逐字段校验才认定本地注册身份可用。
 */
private fun Context.loadTrustedAssignedDevice(): DeviceRemoteInfo? {
    val chipSn = DeviceIdentifierUtils.getDeviceSn(this).trim()
    // Any missing piece yields null: no stored snapshot, a snapshot that rejects this shop or
    // serial, or no cached record.
    val strictSnapshot = DeviceBindingStore.loadStrictFieldSnapshot(this) ?: return null
    val trustedIdentity = strictSnapshot.resolveTrustedDeviceBindingIdentity(
        currentShopId = ShopDataScope.currentShopIdOrNull(),
        hardwareSn = chipSn
    ) ?: return null
    val cachedDevice = DeviceBindingStore.load(this) ?: return null
    // Every condition must hold, so a bind value that is null or false, a local-only record, or a
    // deptId that differs from the snapshot's shop id rejects the cached device.
    val strictFieldsMatchSnapshot = cachedDevice.id == trustedIdentity.deviceId &&
        cachedDevice.sn == trustedIdentity.sn &&
        cachedDevice.bind == true &&
        cachedDevice.deptId == trustedIdentity.shopId &&
        !cachedDevice.isLocal
    return cachedDevice.takeIf { strictFieldsMatchSnapshot }
}
