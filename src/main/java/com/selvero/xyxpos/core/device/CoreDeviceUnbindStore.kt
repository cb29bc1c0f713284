/*
 * Keeps a per-shop list of device unbind records as a JSON array string in preferences, keyed by
 * the shop id. read drops rows whose sn is listed as foreign to the shop and saves that cleanup
 * back. record adds unreported rows, confirm and recordConfirmedLocalNotice mark rows reported,
 * and removeConfirmed deletes reported rows. Most writes go through save, which checks the shop
 * scope, commits synchronously and bumps revision so collectors can read again. overlay merges the
 * records into a device list for display.
 */
package com.selvero.xyxpos.core.device

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceStorage
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 按店铺保存的设备解绑待办记录，未上报的记录会叠加到设备列表中显示。
 */
object CoreDeviceUnbindStore {
    private val PREFS = CoreSyncEnvironment.preferencesName("device_unbind_records")

    /**
     * The counter only signals that a write happened; collectors must call read for the data.
     */
    private val changes = MutableStateFlow(0L); val revision: StateFlow<Long> = changes

    @Synchronized
    fun read(context: Context, shopId: Long): List<JSONObject> {
        // The id's decimal string is the preference key, so it must be positive.
        require(shopId > 0)
        val rows = JSON.parseArray(
            CorePreferenceStorage.preferences(context, PREFS).getString(shopId.toString(), "[]")
        ).map { it as JSONObject }
        val foreign = CoreDeviceShopOwnershipStore.foreignSns(context, shopId)
        // A read that finds foreign rows also writes and bumps revision.
        return rows.filterNot { it.getString("sn") in foreign }.also { local ->
            if (local.size != rows.size) {
                val removed = rows.filter { it.getString("sn") in foreign }
                CoreLogger.w(
                    "DeviceShopCleanup",
                    "删除跨店设备解绑待办 shopId=$shopId rows=$removed"
                )
                save(context, shopId, local)
            }
        }
    }

    @Synchronized
    fun record(context: Context, shopId: Long, device: CoreDeviceRuntimeInfo) {
        // Throws when the active shop scope no longer matches shopId.
        ShopDataScope.requireUnchanged(shopId)
        require(device.sn.isNotBlank())
        val rows = read(context, shopId)
        // A second unbind for the same sn keeps the first row and its requestId, so no duplicate
        // request is queued.
        if (rows.any { it.getString("sn") == device.sn }) return
        save(
            context,
            shopId,
            rows + JSONObject()
                .fluentPut("sn", device.sn).fluentPut("deviceId", device.deviceId)
                .fluentPut("displayName", device.displayName)
                .fluentPut("deviceTypeCode", device.deviceTypeCode)
                .fluentPut("ipText", device.ipText).fluentPut("isHost", device.isHost)
                .fluentPut("isLocal", device.isLocal)
                .fluentPut("requestId", UUID.randomUUID().toString())
                .fluentPut("reported", false)
        )
    }

    @Synchronized
    fun confirm(context: Context, shopId: Long, sent: List<JSONObject>) {
        // Matching is by requestId, so a sent row that read has since dropped is ignored.
        val ids = sent.map { it.getString("requestId") }.toSet()
        val updated = read(context, shopId).map { row ->
            if (row.getString("requestId") !in ids) row
            else JSON.parseObject(row.toJSONString()).fluentPut("reported", true)
        }
        save(context, shopId, updated)
    }

    @Synchronized
    fun recordConfirmedLocalNotice(
        context: Context,
        token: ShopDataScopeToken,
        notice: CoreDeviceUnbindNotice,
        device: CoreDeviceRuntimeInfo
    ) {
        // Only the local device named by the notice, in the token's shop, is accepted.
        require(device.isLocal && device.sn == notice.targetSn && token.shopId == notice.shopId)
        val rows = read(context, token.shopId)
        // An existing row for this sn is copied and kept; otherwise a new row takes the notice's
        // requestId. Either way it ends reported and local.
        val updated = (rows.firstOrNull { it.getString("sn") == device.sn }
            ?.toJSONString()?.let { JSON.parseObject(it) }
            ?: JSONObject().fluentPut("sn", device.sn).fluentPut("deviceId", device.deviceId)
                .fluentPut("displayName", device.displayName)
                .fluentPut("deviceTypeCode", device.deviceTypeCode)
                .fluentPut("ipText", device.ipText).fluentPut("isHost", device.isHost)
                .fluentPut("isLocal", true)
                .fluentPut("requestId", notice.requestId))
            .apply {
                put("reported", true)
                put("isLocal", true)
            }
        ShopDataScope.withUnchanged(token) {
            // Any old row for this sn is replaced, so at most one remains, placed at the end.
            save(
                context,
                token.shopId,
                rows.filterNot { it.getString("sn") == device.sn } + updated
            )
        }
    }

    private fun save(context: Context, shopId: Long, rows: List<JSONObject>) {
        // commit() writes synchronously; a false result throws with the shop id.
        ShopDataScope.requireUnchanged(shopId)
        check(
            CorePreferenceStorage.preferences(context, PREFS).edit()
                .putString(shopId.toString(), JSON.toJSONString(rows)).commit()
        ) { "设备解绑记录保存失败 shopId=$shopId" }
        changes.value += 1
    }

    @Synchronized
    fun removeConfirmed(context: Context, shopId: Long, ids: Set<String>) {
        // 读取已清理跨店记录的队列，只移除已上报且在确认列表中的记录。
        val rows = read(context, shopId).filterNot {
            // Unreported rows stay even when their requestId is in ids.
            it.getBooleanValue("reported") && it.getString("requestId") in ids
        }
        save(context, shopId, rows)
    }

    @Synchronized
    fun clearForUnboundShop(context: Context, shopId: Long) {
        // Allowed only while no shop scope is active; it removes the key directly instead of going
        // through save.
        check(ShopDataScope.currentShopIdOrNull() == null)
        check(CorePreferenceStorage.preferences(context, PREFS).edit().remove(shopId.toString()).commit())
        changes.value += 1
    }

    fun overlay(
        context: Context,
        shopId: Long,
        devices: List<CoreDeviceRuntimeInfo>
    ): List<CoreDeviceRuntimeInfo> {
        // Example: devices A and B, records B reported and C unreported, give A followed by a
        // built entry for C.
        val records = read(context, shopId)
        val reported = records.map { it.getString("sn") }.toSet()
        // Every recorded sn hides the live device, but only unreported records are added back, so
        // reported ones vanish from the list.
        return devices.filterNot { it.sn in reported } + records.filterNot {
            it.getBooleanValue("reported")
        }.map { row ->
            CoreDeviceRuntimeInfo(
                row.getString("sn"),
                row.getLong("deviceId"),
                row.getString("displayName").orEmpty(),
                row.getString("deviceTypeCode").orEmpty(),
                row.getString("ipText").orEmpty(),
                row.getBoolean("isHost"),
                row.getBooleanValue("isLocal"),
                false,
                true
            )
        }
    }
}
