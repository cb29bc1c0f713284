/*
 * Decides whether a device binding must be treated as a new identity.
 */
package com.selvero.xyxpos.ordersystem.device

/**
 * 判断绑定身份（门店、SN、绑定状态、设备 id）是否改变，或是否为显式重新绑定。
 */
internal fun bindingIdentityChanged(
    previous: DeviceBindingIdentity,
    next: DeviceBindingIdentity,
    explicitRebind: Boolean,
): Boolean {
    // SNs compare trimmed; a null device id on either side never counts as changed.
    return explicitRebind ||
        previous.shopId != next.shopId ||
        previous.sn.trim() != next.sn.trim() ||
        previous.bound != next.bound ||
        (
            previous.deviceId != null &&
                next.deviceId != null &&
                previous.deviceId != next.deviceId
        )
}
