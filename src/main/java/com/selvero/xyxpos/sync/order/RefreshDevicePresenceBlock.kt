/*
 * Asks the manager to refresh presence for its own peers list.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.MasterSlaveSyncManager

internal suspend fun refreshDevicePresenceBlock(manager: MasterSlaveSyncManager) {
    manager.refreshDevicePresence(manager.peers)
}
