/*
 * True only for an online CASHIER not pending unbind, with a positive deviceId, a non-blank sn and
 * a known isHost.
 */
package com.selvero.xyxpos.core.device

fun CoreDeviceRuntimeInfo.canBecomeMaster(): Boolean =
    !unbindPending &&
        isOnline &&
        deviceTypeCode == "CASHIER" &&
        deviceId != null &&
        deviceId > 0L &&
        sn.isNotBlank() &&
        isHost != null
