/*
 * Gathers candidate addresses for device discovery, first from the online-device store and then
 * from the directory hook, keeping that order and dropping duplicates and blanks. The shop scope
 * token is checked up front and around each source, and a source that throws is logged and
 * contributes nothing.
 */
package com.selvero.xyxpos.core.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

object CoreDeviceDiscoveryAddresses {
    fun load(
        context: Context,
        token: ShopDataScopeToken,
        localSn: String
    ): List<String> {
        ShopDataScope.requireUnchanged(token)
        // Read once into a local, so a reassignment of the hook during collection cannot swap it
        // midway.
        val directoryAddresses = CoreDeviceDirectory.discoveryAddresses
        return collectDiscoveryAddressSources(
            sources = listOf(
                "online_devices" to {
                    CoreDeviceOnlineStore.loadKnownDeviceAddresses(context, token, localSn)
                },
                "device_directory" to {
                    directoryAddresses?.invoke(token, localSn).orEmpty()
                }
            ),
            validate = { ShopDataScope.requireUnchanged(token) },
            failed = { source, error ->
                CoreLogger.e(
                    "DeviceDiscoveryTrace",
                    "发现候选读取失败 source=$source token=$token localSn=$localSn",
                    error
                )
            }
        )
    }
}
