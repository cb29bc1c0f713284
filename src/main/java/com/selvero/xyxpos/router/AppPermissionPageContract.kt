/*
 * Builds an explicit Intent that opens the permission screen by class name inside the caller's own
 * package, always setting the review extra to true and passing the public-files request flag
 * through unchanged.
 */
package com.selvero.xyxpos.router

import android.content.Context
import android.content.Intent

/**
 * 权限页 Router 契约。
 *
 * - [EXTRA_REVIEW]：固定为 true。
 * - [EXTRA_REQUEST_PUBLIC_FILES]：是否请求公共文件权限。
 */
object AppPermissionPageContract {
    const val EXTRA_REVIEW = "com.selvero.xyxpos.permissions.REVIEW"
    const val EXTRA_REQUEST_PUBLIC_FILES = "com.selvero.xyxpos.permissions.REQUEST_PUBLIC_FILES"

    fun createIntent(
        context: Context,
        requestPublicFiles: Boolean = false
    ): Intent {
        return Intent().setClassName(context.packageName, "com.selvero.xyxpos.ordersystem.ui.PermissionActivity")
            .putExtra(EXTRA_REVIEW, true)
            .putExtra(EXTRA_REQUEST_PUBLIC_FILES, requestPublicFiles)
    }
}
