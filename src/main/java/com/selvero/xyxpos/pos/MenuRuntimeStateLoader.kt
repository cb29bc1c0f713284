/*
 * Builds the home menu's runtime UI state in two stages. Menu flags that depend on the device type
 * are computed and passed to onMenuReady first. Build info and the IPv4 address load concurrently
 * on the IO dispatcher and are merged into the returned state afterward. The loader lambdas can be
 * swapped out, and a failed background load falls back to the matching default of a fresh
 * MenuRuntimeUiState, except cancellation, which is rethrown.
 */
package com.selvero.xyxpos.pos

import android.content.Context
import androidx.annotation.StringRes
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.AppBuildInfoFormatter
import com.selvero.xyxpos.pos.bean.menu.MenuRuntimeUiState
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

suspend fun loadMenuRuntimeUiState(
    context: Context,
    onMenuReady: (MenuRuntimeUiState) -> Unit,
    loadDeviceType: suspend () -> SyncDeviceType? = {
        SyncLocalConfigStore(context.applicationContext).loadDeviceTypeOrNull()
    },
    loadBuildInfo: suspend () -> String = {
        AppBuildInfoFormatter.resolve(context.applicationContext)
    },
    loadIpAddress: suspend () -> String = {
        resolveDeviceIpv4Address()
    },
    knownDeviceType: SyncDeviceType? = null
): MenuRuntimeUiState = coroutineScope {
    val initial = MenuRuntimeUiState()
    val buildInfoDeferred = async(Dispatchers.IO) {
        // Cancellation is rethrown before logging, so a cancelled scope is not turned into the
        // default value.
        runCatching { loadBuildInfo() }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { CoreLogger.e("MenuRuntime", "首页版本信息读取失败", it) }
            .getOrDefault(initial.buildInfoText)
    }
    val ipAddressDeferred = async(Dispatchers.IO) {
        runCatching { loadIpAddress() }
            .onFailure { if (it is CancellationException) throw it }
            .onFailure { CoreLogger.e("MenuRuntime", "首页IP信息读取失败", it) }
            .getOrDefault(initial.ipAddress)
    }

    // A non-null knownDeviceType skips the store lookup, while a null loaded result gives the
    // unassigned menu state.
    val deviceType = knownDeviceType ?: withContext(Dispatchers.IO) { loadDeviceType() }
    val menuState = menuStateForDeviceType(context, deviceType)
    // This callback runs before the two deferred loads are awaited, so the menu can render while
    // build info and the IP are still pending.
    onMenuReady(menuState)

    val result = menuState.copy(
        buildInfoText = buildInfoDeferred.await(),
        ipAddress = ipAddressDeferred.await()
    )
    result
}

fun menuStateForDeviceType(
    context: Context,
    deviceType: SyncDeviceType?
): MenuRuntimeUiState {
    // The first positional flag is true for any assigned type and the second only for WAITER. For
    // example, POS gives true and false, while null gives false and false with the unassigned
    // text.
    return MenuRuntimeUiState(
        deviceType != null,
        deviceType == SyncDeviceType.WAITER,
        deviceTypeText = context.getString(
            deviceType?.toFooterDisplayTextResId()
                ?: R.string.pos_menu_device_unassigned
        )
    )
}

/**
 * Returns the first non-loopback address with no colon in its text, which rules out IPv6, scanning
 * interfaces in enumeration order. It returns "--" when none is found or the text is blank.
 */
private fun resolveDeviceIpv4Address(): String {
    return Collections.list(NetworkInterface.getNetworkInterfaces())
        .asSequence()
        .flatMap { networkInterface ->
            Collections.list(networkInterface.inetAddresses).asSequence()
        }
        .firstOrNull { address ->
            !address.isLoopbackAddress && address.hostAddress?.contains(':') == false
        }
        ?.hostAddress
        ?.takeIf { it.isNotBlank() }
        ?: "--"
}

@StringRes
private fun SyncDeviceType.toFooterDisplayTextResId(): Int {
    // Because the when is used as an expression, adding a SyncDeviceType value fails compilation
    // until it is mapped here.
    return when (this) {
        SyncDeviceType.POS -> R.string.pos_menu_device_pos
        SyncDeviceType.SUB_DEVICE -> R.string.pos_menu_device_kds
        SyncDeviceType.WAITER -> R.string.pos_menu_device_waiter
        SyncDeviceType.SELF_ORDER -> R.string.pos_menu_device_self_order
        SyncDeviceType.AD_DISPLAY -> R.string.pos_menu_device_ad
        SyncDeviceType.DINING_QUEUE -> com.selvero.xyxpos.core.R.string.device_purpose_dining_queue
    }
}
