package com.selvero.xyxpos.testing

import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import com.selvero.xyxpos.ordersystem.permission.AppPermissionHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/**
 * The device the app runs on in Robolectric: a hardware serial number (Robolectric's is "unknown", which the
 * app can't use as its device SN) and every permission the app asks for granted, as on a device whose
 * user accepted the permission page once. The serial is the one the backend stand-in's data file knows.
 */
object TestDevice {
    const val SERIAL = "XYXROBO0001"

    /** [serial]: another device of the shop (the data file's device registry lists each SN). */
    fun prepare(app: Application, serial: String = SERIAL) {
        ShadowBuild.setSerial(serial)
        @Suppress("DEPRECATION")
        val requested = app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions
            .orEmpty()
        // the app's own list of what it asks the user for, in case one is not in the manifest
        AppPermissionHelper.init(app)
        val asked = AppPermissionHelper.getRequiredPermissions()
        shadowOf(app).grantPermissions(*(requested.toList() + asked).distinct().toTypedArray())
    }

    /** The device's default network is lost and comes back, as Android reports it to the app's callbacks. */
    fun reconnectNetwork(app: Application) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val manager = shadowOf(connectivity)
        val network = connectivity.activeNetwork!!
        manager.setDefaultNetworkActive(false)
        manager.networkCallbacks.forEach { it.onLost(network) }
        ComposeScreen.idle(5)
        manager.setDefaultNetworkActive(true)
        manager.networkCallbacks.forEach { it.onAvailable(network) }
        ComposeScreen.idle(5)
    }
}
