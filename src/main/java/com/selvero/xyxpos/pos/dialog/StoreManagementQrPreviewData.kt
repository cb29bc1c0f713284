/*
 * Holds a single compile-time string constant in a singleton object.
 */
package com.selvero.xyxpos.pos.dialog

object StoreManagementQrPreviewData {
    const val MANAGEMENT_URL = "https://mobile.store-admin.example/login"
}
