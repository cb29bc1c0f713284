/*
 * Decodes the device runtime roster stored in preferences under the shop id and returns the serial
 * numbers of entries that have a device id.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

internal fun readPersistedRosterSns(token: ShopDataScopeToken): List<String?> {
    val body = CorePreferenceStorage
        .preferences(DeviceDirectoryRepository.context, CoreSyncEnvironment.preferencesName("device_runtime_roster"))
        .getString(token.shopId.toString(), "[]")
    return try {
        decodeDeviceRoster(body)
            .filter { info -> info.deviceId != null }
            .map { info -> info.sn }
    } catch (error: Exception) {
        CoreLogger.e("DeviceDirectory", "持久化成员名单读取失败 token=$token body=$body", error)
        // A decode failure is logged with the token and the raw body, then rethrown rather than
        // turned into an empty list.
        throw error
    }
}
