/*
 * Immutable record of one published device purpose; equality compares token, type and revision.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

data class CoreDevicePurposeSnapshot(
    val token: ShopDataScopeToken,
    val type: BackendDeviceType,
    val revision: Long
) {
    /**
     * False once the shop scope token changes.
     */
    val isCurrent: Boolean
        get() = CoreDevicePurposeLifecycle.current() == this
}
