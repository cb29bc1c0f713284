/*
 * Holds the fixed set of sync capabilities this device declares.
 */
package com.selvero.xyxpos.sync.model

/**
 * CURRENT holds three of the four capability values, leaving out HOST_ADVERTISEMENT_V1.
 */
object SyncDeviceCapabilities {
    // 当前设备声明支持的能力。
    val CURRENT = setOf(
        SyncDeviceCapability.DEVICE_DIRECTORY_V1,
        SyncDeviceCapability.DEVICE_TYPE_CHANGE_V2,
        SyncDeviceCapability.DATABASE_BOOTSTRAP_V3,
    )
}
