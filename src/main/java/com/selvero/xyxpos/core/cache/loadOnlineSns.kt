/*
 * Loads online Sns through CoreDeviceOnlineStore, using the application context held by
 * CoreDatabaseManager.
 */
package com.selvero.xyxpos.core.cache

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.device.CoreDeviceOnlineStore

internal suspend fun loadOnlineSns() {
    val applicationContext = CoreDatabaseManager.applicationContext
    CoreDeviceOnlineStore.loadOnlineSns(applicationContext)
}
