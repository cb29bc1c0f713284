/*
 * Maps a permission string to a localized explanation for its card. It is composable because
 * stringResource resolves against the current configuration. Unknown permissions fall back to a
 * generic text, so a permission shown without its own branch still gets a description.
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R

@Composable
fun permissionDescription(permission: String): String {
    // Matching is on the exact raw manifest string, the same values as the Manifest.permission
    // constants. Any other spelling, including a different case, falls to the generic else branch.
    val resId = when (permission) {
        "android.permission.CAMERA" -> R.string.permission_description_camera
        "android.permission.ACCESS_FINE_LOCATION" -> R.string.permission_description_fine_location
        "android.permission.ACCESS_COARSE_LOCATION" -> R.string.permission_description_coarse_location
        "android.permission.POST_NOTIFICATIONS" -> R.string.permission_description_notification
        "android.permission.BLUETOOTH_CONNECT" -> R.string.permission_description_bluetooth_connect
        "android.permission.BLUETOOTH_SCAN" -> R.string.permission_description_bluetooth_scan
        "android.permission.RECORD_AUDIO" -> R.string.permission_description_record_audio
        "android.permission.READ_PHONE_STATE" -> R.string.permission_description_phone_state
        "android.permission.READ_EXTERNAL_STORAGE" -> R.string.permission_description_storage_read
        "android.permission.WRITE_EXTERNAL_STORAGE" -> R.string.permission_description_storage_write
        "android.permission.MANAGE_EXTERNAL_STORAGE" -> R.string.permission_description_all_files
        "android.permission.READ_MEDIA_AUDIO" -> R.string.permission_description_media_audio
        "android.permission.READ_MEDIA_IMAGES" -> R.string.permission_description_media_images
        "android.permission.READ_MEDIA_VIDEO" -> R.string.permission_description_media_video
        else -> R.string.permission_description_other
    }
    return stringResource(id = resId)
}
