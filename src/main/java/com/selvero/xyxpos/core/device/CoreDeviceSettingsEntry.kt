/*
 * Decides whether this terminal acts as a self-service device. A purpose known to
 * CoreDevicePurposeLifecycle wins; otherwise it falls back to the cached local runtime device
 * record.
 */
package com.selvero.xyxpos.core.device

import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils

object CoreDeviceSettingsEntry {

    fun isSelfService(): Boolean {
        val purpose = CoreDevicePurposeLifecycle.current()?.type
        val device = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()
        val token = ShopDataScope.captureTokenOrNull()
        val sn = DeviceIdentifierUtils.cachedDeviceSn().trim()
        val localPurpose = device
            ?.takeIf {
                // The cached record counts only when it matches the current shop id and binding
                // generation, and its SN equals this device's cached SN ignoring case. A missing
                // token or a blank SN discards it.
                token != null &&
                    it.shopId == token.shopId &&
                    it.bindingGeneration == token.generation &&
                    sn.isNotBlank() &&
                    it.sn.equals(sn, ignoreCase = true)
            }
            ?.deviceTypeCode
            ?.let(BackendDeviceType::fromValue)
        // If neither source yields SELF_SERVICE, the result is false.
        return (purpose ?: localPurpose) == BackendDeviceType.SELF_SERVICE
    }
}
