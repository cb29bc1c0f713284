/*
 * Turns a binding snapshot into a trusted identity, or returns null at the first doubt. It
 * requires a positive device ID, bind true and isLocal false (null fails both), and a positive
 * current shop that matches the snapshot's. The SN must be non-blank and equal to the hardware SN.
 */
package com.selvero.xyxpos.ordersystem.device

internal fun DeviceBindingFieldSnapshot.resolveTrustedDeviceBindingIdentity(
    currentShopId: Long?,
    hardwareSn: String
): TrustedDeviceBindingIdentity? {
    val authoritativeDeviceId = deviceId?.takeIf { it > 0 } ?: return null
    if (bind != true || isLocal != false) return null
    val expectedShopId = currentShopId?.takeIf { it > 0 } ?: return null
    val authoritativeShopId = shopId?.takeIf { it == expectedShopId } ?: return null
    val authoritativeSn = sn?.takeIf { it.isNotBlank() } ?: return null
    if (hardwareSn.isBlank() || authoritativeSn != hardwareSn) return null
    return TrustedDeviceBindingIdentity(
        deviceId = authoritativeDeviceId,
        sn = authoritativeSn,
        shopId = authoritativeShopId
    )
}
