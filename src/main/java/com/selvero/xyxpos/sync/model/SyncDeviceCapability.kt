/*
 * Enumerates versioned sync capability flags a device can declare to peers.
 */
package com.selvero.xyxpos.sync.model

// 设备支持的同步能力位；能力不等同于角色。
enum class SyncDeviceCapability {
    DEVICE_DIRECTORY_V1,
    DEVICE_TYPE_CHANGE_V2,
    DATABASE_BOOTSTRAP_V3,
    HOST_ADVERTISEMENT_V1,
}
