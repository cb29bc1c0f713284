/*
 * Reports whether the device runs in waiter mode, delegating to PosDeviceMode.
 */
package com.selvero.xyxpos.pos.order

import android.content.Context
import com.selvero.xyxpos.pos.device.PosDeviceMode

internal fun waiterDeviceLookup(context: Context): Boolean = PosDeviceMode.isWaiterDevice(context)
