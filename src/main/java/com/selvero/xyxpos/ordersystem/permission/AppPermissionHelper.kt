/*
 * Builds the Android permission lists the app needs from the core defaults, using the app's target
 * SDK, and checks whether they are granted. Call init first so the target SDK can be read;
 * otherwise it falls back to 1 and the SDK-dependent lists are built for that value. The displayed
 * list adds all-files access on Android 11 and later, which is checked separately from runtime
 * grants.
 */
package com.selvero.xyxpos.ordersystem.permission

import android.Manifest
import android.content.Context
import android.os.Build
import com.selvero.xyxpos.core.permission.CorePermissionDefaults
import com.selvero.xyxpos.core.permission.CorePermissionManager

object AppPermissionHelper {
    /**
     * Volatile so a context stored by init on one thread is seen by readers on other threads.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * 运行时权限集合（用于判定是否“全部已授权”）。
     */
    fun getRequiredPermissions(): List<String> = (getPrimaryPermissions() + getStoragePermissions()).distinct()

    fun getPrimaryPermissions(): List<String> {
        val targetSdk = getTargetSdkVersion()
        return (CorePermissionDefaults.wifiLocationPermissions +
                CorePermissionDefaults.bluetoothPermissions +
                CorePermissionDefaults.getNotificationPermissions(targetSdk))
            .distinct()
    }

    fun getStoragePermissions(): List<String> = CorePermissionDefaults.getStoragePermissions(getTargetSdkVersion())

    fun isAllGranted(context: Context): Boolean = CorePermissionManager.areGranted(context, getRequiredPermissions())

    /**
     * UI 展示用权限：包含 runtime permissions + 文件管理入口（MANAGE_EXTERNAL_STORAGE）。
     */
    fun getDisplayedPermissions(): List<String> {
        val extra = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) listOf(Manifest.permission.MANAGE_EXTERNAL_STORAGE) else emptyList()
        return getRequiredPermissions() + extra
    }

    fun isPermissionGranted(context: Context, permission: String): Boolean {
        // All-files access is a special access, not a runtime grant, so it is checked through
        // canManageAllFiles.
        return if (permission == Manifest.permission.MANAGE_EXTERNAL_STORAGE) {
            CorePermissionManager.canManageAllFiles()
        } else {
            CorePermissionManager.isGranted(context, permission)
        }
    }

    /**
     * True only when every displayed entry passes its own check.
     */
    fun areDisplayedPermissionsGranted(context: Context): Boolean = getDisplayedPermissions().all { isPermissionGranted(context, it) }

    fun init(context: Context) {
        // Keeps the application context so this singleton holds no activity.
        appContext = context.applicationContext
    }

    // 未初始化或读取失败时返回 1
    private fun getTargetSdkVersion(): Int {
        return try {
            val ctx = appContext
            val ai = ctx?.applicationInfo
            ai?.targetSdkVersion ?: 1
        } catch (_: Throwable) {
            1
        }
    }
}
