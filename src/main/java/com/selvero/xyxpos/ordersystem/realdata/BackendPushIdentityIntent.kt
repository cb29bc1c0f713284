/*
 * Writes a BackendPushIdentity into Intent extras and reads it back, rejecting any incomplete or
 * out-of-range copy. The writer stores the device type by its enum name, and the reader parses
 * that name back. The reader returns null rather than a partial identity.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.Intent
import com.selvero.xyxpos.sync.model.SyncDeviceType

private const val EXTRA_IDENTITY_DEVICE_ID = "extra_identity_device_id"

private const val EXTRA_IDENTITY_SHOP_ID = "extra_identity_shop_id"

private const val EXTRA_IDENTITY_GENERATION = "extra_identity_generation"

private const val EXTRA_IDENTITY_SN = "extra_identity_sn"

private const val EXTRA_IDENTITY_TYPE = "extra_identity_type"

private const val EXTRA_IDENTITY_HOST = "extra_identity_host"

fun Intent.putBackendPushIdentity(identity: BackendPushIdentity): Intent {
    putExtra(EXTRA_IDENTITY_DEVICE_ID, identity.deviceId)
    putExtra(EXTRA_IDENTITY_SHOP_ID, identity.shopId)
    putExtra(EXTRA_IDENTITY_GENERATION, identity.bindingGeneration)
    putExtra(EXTRA_IDENTITY_SN, identity.deviceSn)
    putExtra(EXTRA_IDENTITY_TYPE, identity.deviceType.name)
    putExtra(EXTRA_IDENTITY_HOST, identity.host)
    return this
}

fun Intent.backendPushIdentityOrNull(): BackendPushIdentity? {
    // All six keys must be present, because the getters below would otherwise fall back to their
    // defaults silently; a missing host flag, for example, would read as false.
    if (!hasExtra(EXTRA_IDENTITY_DEVICE_ID) ||
        !hasExtra(EXTRA_IDENTITY_SHOP_ID) ||
        !hasExtra(EXTRA_IDENTITY_GENERATION) ||
        !hasExtra(EXTRA_IDENTITY_SN) ||
        !hasExtra(EXTRA_IDENTITY_TYPE) ||
        !hasExtra(EXTRA_IDENTITY_HOST)
    ) {
        return null
    }

    val deviceId = getLongExtra(EXTRA_IDENTITY_DEVICE_ID, 0L)
    if (deviceId <= 0L) return null

    val shopId = getLongExtra(EXTRA_IDENTITY_SHOP_ID, 0L)
    if (shopId <= 0L) return null

    // Unlike the ids, a generation of zero is accepted, and the default of -1 marks a missing
    // value.
    val bindingGeneration = getLongExtra(EXTRA_IDENTITY_GENERATION, -1L)
    if (bindingGeneration < 0L) return null

    val deviceSn = getStringExtra(EXTRA_IDENTITY_SN).orEmpty().trim()
    if (deviceSn.isBlank()) return null

    // An unknown enum name makes valueOf throw. runCatching turns that into null, so the whole
    // result becomes null.
    val deviceType = getStringExtra(EXTRA_IDENTITY_TYPE)
        ?.let { runCatching { SyncDeviceType.valueOf(it) }.getOrNull() } ?: return null

    return BackendPushIdentity(
        deviceId = deviceId,
        shopId = shopId,
        bindingGeneration = bindingGeneration,
        deviceSn = deviceSn,
        deviceType = deviceType,
        host = getBooleanExtra(EXTRA_IDENTITY_HOST, false),
    )
}
