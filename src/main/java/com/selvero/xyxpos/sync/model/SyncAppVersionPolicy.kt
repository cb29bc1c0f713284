/*
 * Compares the app versions of two device profiles, treating a blank version on either side as
 * different.
 */
package com.selvero.xyxpos.sync.model

/**
 * 判断两台设备的应用版本是否相同。
 * 若任一侧缺少版本，不按版本相同处理。
 */
fun SyncDeviceProfile.hasSameAppVersion(other: SyncDeviceProfile): Boolean {
    return appVersion.isNotBlank() && other.appVersion.isNotBlank() && appVersion == other.appVersion
}
