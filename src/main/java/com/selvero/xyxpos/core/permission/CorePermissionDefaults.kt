package com.selvero.xyxpos.core.permission

import android.Manifest
import android.os.Build

/**
 * The runtime permissions the app asks for, by platform and target SDK level.
 */
object CorePermissionDefaults {
    /** Wi-Fi information (name, signal) needs location access. */
    val wifiLocationPermissions: List<String> = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Bluetooth printers: runtime permissions exist from Android 12. */
    val bluetoothPermissions: List<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        emptyList()
    }

    /** Reading and writing shared storage (USB drives, ad files) before all-files access existed. */
    val publicFileReadWritePermissions: List<String> = listOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )

    /** Notifications need a runtime permission from Android 13 for apps that target it. */
    fun getNotificationPermissions(targetSdk: Int): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && targetSdk >= Build.VERSION_CODES.TIRAMISU) {
            listOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyList()
        }

    /**
     * Shared media: images and videos from Android 13 for apps that target it, the storage
     * permissions before.
     */
    fun getStoragePermissions(targetSdk: Int): List<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && targetSdk >= Build.VERSION_CODES.TIRAMISU ->
            listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else -> publicFileReadWritePermissions
    }
}
