/*
 * Checks runtime permissions, requests them, and opens the settings pages for grants that cannot
 * be requested at runtime. A request asks only for the permissions still missing. It registers a
 * one-off launcher in the activity's result registry under a unique key, and the launcher
 * unregisters itself when results arrive. The callback then gets the granted and denied lists.
 * Permissions that were already granted count as granted without being asked again.
 */
package com.selvero.xyxpos.core.permission

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runtime permission checks and requests, and the settings pages that grant the rest.
 */
object CorePermissionManager {
    private const val TAG = "CorePermission"
    /**
     * Each request gets its own number, so two requests running at once never share a registry
     * key.
     */
    private val requestIds = AtomicInteger()

    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * An empty list counts as granted.
     */
    fun areGranted(context: Context, permissions: List<String>): Boolean = permissions.all { isGranted(context, it) }

    /** All-files access (Android 11+); before it existed shared storage needed no such grant. */
    fun canManageAllFiles(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()

    /** Reading and writing shared storage. */
    fun canAccessPublicFiles(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11, only all-files access counts here; the storage permissions are not
            // checked.
            Environment.isExternalStorageManager()
        } else {
            areGranted(context, CorePermissionDefaults.publicFileReadWritePermissions)
        }

    /** Reading shared storage: full access, or the read permission. */
    fun canReadPublicFiles(context: Context): Boolean =
        canAccessPublicFiles(context) || isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Before Android 12 there is no runtime Bluetooth permission, so the answer is true.
     */
    fun canConnectBluetooth(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)

    /**
     * Asks for [permissions] not granted yet. Already granted ones are reported at once; the
     * callback runs on the main thread.
     */
    fun requestRuntimePermissions(
        activity: ComponentActivity,
        permissions: List<String>,
        callback: CorePermissionRequestCallback,
    ) {
        // distinct() removes duplicates, so no permission is asked for twice.
        val missing = permissions.distinct().filterNot { isGranted(activity, it) }
        if (missing.isEmpty()) {
            // When nothing is missing, the callback runs at once on the calling thread, with the
            // original list and allGranted set to true.
            callback.onGranted(permissions, true)
            return
        }
        val key = "core_permission_request_${requestIds.incrementAndGet()}"
        // The holder lets the result callback reach the launcher that register returns, so the
        // callback can unregister it.
        var launcherHolder: androidx.activity.result.ActivityResultLauncher<Array<String>>? = null
        // This register call takes no lifecycle owner, so it is never removed automatically; only
        // the unregister in the callback removes it.
        val launcher = activity.activityResultRegistry.register(
            key,
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { results ->
            launcherHolder?.unregister()
            // A permission absent from results was not asked for, so it is checked live. Example:
            // [A, B], with A already granted and results {B: false}, gives granted [A] and denied
            // [B].
            val granted = permissions.filter { results[it] == true || (it !in results && isGranted(activity, it)) }
            val denied = permissions.filterNot { it in granted }
            // Both callbacks can fire for one request. In the example above, onGranted([A], false)
            // runs first and then onDenied([B], ...).
            if (granted.isNotEmpty()) callback.onGranted(granted, denied.isEmpty())
            if (denied.isNotEmpty()) {
                // This is true if any denied permission no longer shows a rationale.
                val permanentlyDenied = denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
                callback.onDenied(denied, permanentlyDenied)
            }
        }
        // The holder must be set before launch, or the callback could not unregister.
        launcherHolder = launcher
        // Only the missing permissions are shown to the user.
        launcher.launch(missing.toTypedArray())
    }

    /** Opens the app's settings page, where the listed permissions can be granted by hand. */
    fun openRuntimePermissionSettings(context: Context, permissions: List<String>) {
        CoreLogger.i(TAG, "open app settings for permissions=$permissions")
        // A device with no settings activity only logs the failure and does not crash.
        try {
            context.startActivity(applicationDetailsSettingsIntent(context))
        } catch (error: ActivityNotFoundException) {
            CoreLogger.e(TAG, "app settings page not found", error)
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this intent.
     */
    fun applicationDetailsSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** The all-files access page of this app (Android 11+). */
    fun allFilesAccessSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.fromParts("package", context.packageName, null))
}
