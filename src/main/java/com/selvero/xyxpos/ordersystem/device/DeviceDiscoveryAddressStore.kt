package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceShopOwnershipStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

import java.util.concurrent.CancellationException

object DeviceDiscoveryAddressStore {
    fun load(
        context: Context,
        token: ShopDataScopeToken,
        localSn: String,
    ): List<String> {
        ShopDataScope.requireUnchanged(token)
        // The runtime roster is keyed by the bare shop id; the master directory uses a "snapshot:"
        // prefix and is flagged as master.
        val rows = listOf(
            Triple("device_runtime_roster", token.shopId.toString(), false),
            Triple("master_device_directory", "snapshot:${token.shopId}", true),
        ).flatMap { (store, key, master) ->
            ShopDataScope.requireUnchanged(token)
            var body: String? = null
            try {
                body = CorePreferenceStorage.preferences(context, CoreSyncEnvironment.preferencesName(store))
                    .getString(key, null)
                decodeDiscoveryAddressRows(body, token.shopId, master)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e("DeviceDiscoveryTrace", "目录发现候选读取失败 store=$store key=$key token=$token body=$body", error)
                // An unreadable or malformed store contributes no rows instead of failing the
                // whole load.
                emptyList()
            }.also {
                // Rechecked after each read so rows read across a shop switch are never returned.
                ShopDataScope.requireUnchanged(token)
            }
        }
        val ownership = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
        ShopDataScope.requireUnchanged(token)
        return selectDiscoveryAddresses(rows, localSn, ownership)
    }
}
