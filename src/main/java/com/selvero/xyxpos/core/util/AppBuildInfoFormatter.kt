/*
 * Builds a version label from the package's version name and code plus two fixed tags, reading
 * package info through the API-level-specific PackageManager call.
 */
package com.selvero.xyxpos.core.util

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object AppBuildInfoFormatter {
    fun resolve(context: Context): String {
        val packageInfo: PackageInfo? = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // A missing package yields null info, which later becomes "--" and a zero code.
            null
        }
        val marketVersion = packageInfo?.versionName.orEmpty().ifBlank { "--" }
        val versionCode = if (packageInfo != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode exists from API 28; older releases fall back to the int
                // versionCode.
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toLong()
            }
        } else {
            0L
        }
        val prod = "PROD".trim().ifBlank { "--" }
        val ouv = "OUV".trim().ifBlank { "--" }
        return buildString {
            append("V")
            append(marketVersion)
            // A zero code is left out: name 1.2 with code 34 gives V1.2.34-PROD-OUV, and with code
            // 0 gives V1.2-PROD-OUV.
            if (versionCode > 0L) {
                append(".")
                append(versionCode)
            }
            append("-")
            append(prod)
            append("-")
            append(ouv)
        }
    }
}
