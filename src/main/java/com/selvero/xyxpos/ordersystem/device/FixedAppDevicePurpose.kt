/*
 * Build-level constants: integrated POS app, with no fixed device purpose.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.sync.model.SyncDeviceType

const val INTEGRATED_POS_APP: Boolean = true

/** 一体机 APP 不固定设备用途，为 null。 */
val fixedAppDevicePurpose: SyncDeviceType? = null
