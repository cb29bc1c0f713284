/*
 * Builds the app's version label from its own installed package info by joining name and code,
 * e.g. name "2.1" and code 15 give "2.1.15".
 */
package com.selvero.xyxpos.core.util

import android.content.Context
import android.os.Build

object InstalledAppVersion {
    fun resolve(context: Context): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Android P and later expose the full long code; older versions only have the int field.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        val versionName = packageInfo.versionName.orEmpty().trim()
        check(versionName.isNotEmpty() && versionCode > 0L) {
            "安装包版本无效 package=${context.packageName} name=$versionName code=$versionCode"
        }
        return "$versionName.$versionCode"
    }
}
