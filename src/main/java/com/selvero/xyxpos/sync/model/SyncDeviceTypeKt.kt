/*
 * Maps each device role to what it may do. Only POS can be the network master, and POS and WAITER
 * require staff login. Every role also converts to its backend purpose code.
 */
@file:JvmName("SyncDeviceTypeKt")

package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.device.BackendDeviceType

/** 能否作为同店设备网络的主。 */
fun SyncDeviceType.canServeAsMaster(): Boolean = this == SyncDeviceType.POS

/** 是否必须先完成员工登录才能进入主界面/业务。 */
fun SyncDeviceType.requiresStaffLogin(): Boolean = this == SyncDeviceType.POS || this == SyncDeviceType.WAITER

/** 设备使用目的码。 */
fun SyncDeviceType.toBackendDevicePurpose(): BackendDeviceType =
    when (this) {
        SyncDeviceType.POS -> BackendDeviceType.CASHIER
        SyncDeviceType.WAITER -> BackendDeviceType.SERVER
        // SUB_DEVICE is reported to the backend as a kitchen display.
        SyncDeviceType.SUB_DEVICE -> BackendDeviceType.KDS
        SyncDeviceType.SELF_ORDER -> BackendDeviceType.SELF_SERVICE
        SyncDeviceType.AD_DISPLAY -> BackendDeviceType.AD
        SyncDeviceType.DINING_QUEUE -> BackendDeviceType.DINING_QUEUE
    }
