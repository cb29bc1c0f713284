/*
 * Collects network addresses to try for the current shop's devices from two saved sources: a
 * runtime roster and the master directory snapshot. load reads both and decodes each through
 * decodeDiscoveryAddressRows. It then drops SNs that the ownership store reports as foreign, and
 * selectDiscoveryAddresses trims and de-duplicates the rest. The shop token is rechecked around
 * every read.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.device.CoreDeviceShopOwnershipStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage

import java.util.concurrent.CancellationException
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import org.json.JSONObject

object DeviceDiscoveryAddressStore {
    fun load(
        context: Context,
        token: ShopDataScopeToken,
        localSn: String,
    ): List<String> {
        ShopDataScope.requireUnchanged(token)
        val rows = listOf(
            Triple("device_runtime_roster", token.shopId.toString(), false),
            Triple("master_device_directory", "snapshot:${token.shopId}", true),
        ).flatMap { (store, key, master) ->
            ShopDataScope.requireUnchanged(token)
            var body: String? = null
            // A missing, malformed or mismatched value is logged and contributes no rows, so one
            // bad source does not hide the other. Cancellation is rethrown.
            try {
                body = CorePreferenceStorage.preferences(context, CoreSyncEnvironment.preferencesName(store))
                    .getString(key, null)
                decodeDiscoveryAddressRows(body, token.shopId, master)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                CoreLogger.e("DeviceDiscoveryTrace", "目录发现候选读取失败 store=$store key=$key token=$token body=$body", error)
                emptyList()
            }.also {
                ShopDataScope.requireUnchanged(token)
            }
        }
        val ownership = CoreDeviceShopOwnershipStore.foreignSns(context, token.shopId)
        ShopDataScope.requireUnchanged(token)
        // Roster rows come before directory rows, so roster addresses are listed first. Addresses
        // ' x ' and 'x' collapse into a single 'x'.
        return selectDiscoveryAddresses(rows, localSn, ownership)
    }
}

/**
 * 把[raw]原始值按[directory]分派解码，返回运行时行快照。
 *
 * - [directory]=true：原始值是目录快照，按 leader/epoch 用 [DeviceDirectorySnapshot.decode] 解码。
 * - [directory]=false：原始值是设备名册，沿用 [decodeDeviceRoster] 解码。
 */
fun decodeDiscoveryAddressRows(
    raw: String?,
    shopId: Long,
    directory: Boolean
): List<CoreDeviceRuntimeInfo> {
    require(shopId > 0)
    raw ?: return emptyList()
    return if (directory) {
        val envelope = JSONObject(raw)
        // Leader and epoch are taken from the envelope itself, so only shopId, record validity and
        // revision are really checked here. The empty local SN and empty connected set leave every
        // device offline and not local.
        DeviceDirectorySnapshot.decode(
            envelope,
            shopId,
            envelope.getString("leader"),
            envelope.getLong("epoch")
        ).devices("", emptySet())
    } else {
        decodeDeviceRoster(raw)
    }
}

/**
 * 把一组运行时行提炼为"可尝试地址"列表：过滤空 SN、本机、外来设备、待解绑设备，
 * trim 地址、去空、去重。
 */
fun selectDiscoveryAddresses(
    rows: List<CoreDeviceRuntimeInfo>,
    localSn: String,
    foreign: Set<String>
): List<String> =
    rows.asSequence()
        .filter { it.sn.isNotBlank() && it.sn != localSn && it.sn !in foreign && !it.unbindPending }
        .map { it.ipText.trim() }
        .filter(String::isNotBlank)
        .distinct()
        .toList()
