package com.selvero.xyxpos.core.permission

/**
 * Result of a runtime permission request. [onGranted] gets the granted part and whether it was the
 * whole request; [onDenied] gets the refused part and whether any of it was refused for good
 * ("don't ask again"), when only the settings page can still grant it.
 */
interface CorePermissionRequestCallback {
    fun onGranted(grantedPermissions: List<String>, allGrantedInRequest: Boolean)

    fun onDenied(deniedPermissions: List<String>, permanentlyDenied: Boolean)
}
