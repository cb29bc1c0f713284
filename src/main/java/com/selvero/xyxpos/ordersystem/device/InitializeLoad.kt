/*
 * Loads the device directory, passing the same force flag for both load arguments.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

internal suspend fun initializeLoad(force: Boolean): List<CoreDeviceRuntimeInfo> {
    return DeviceDirectoryRepository.load(force, force)
}
