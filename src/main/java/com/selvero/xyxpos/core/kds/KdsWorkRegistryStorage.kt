/*
 * Loads, validates and re-encodes the list of KDS work devices that one shop stores as a JSON
 * array string under a single SharedPreferences key. Reading checks each record for a unique SN, a
 * matching shop id, known responsibilities and positive stall ids. A bad record is logged and
 * skipped, while a bad key or bad JSON is logged and rethrown. An upsert reads through the same
 * checks, replaces the record with the same SN and returns the encoded array rather than writing
 * it.
 */
package com.selvero.xyxpos.core.kds

import android.content.SharedPreferences

import com.selvero.xyxpos.core.data.sync.logSyncFailure

import kotlin.coroutines.cancellation.CancellationException

import org.json.JSONArray
import org.json.JSONObject

const val KDS_REGISTRY_DEVICES_KEY = "devices"

internal fun readKdsWorkRegistry(preferences: SharedPreferences, shopId: Long): List<KdsWorkDevice> {
    // Declared outside the try so the outer catch can log the raw stored value.
    var rawValue: Any? = null
    return try {
        require(shopId > 0L)
        // A missing key means an empty registry, but a shopId of zero or less fails the require
        // and is logged and rethrown.
        rawValue = preferences.all[KDS_REGISTRY_DEVICES_KEY] ?: return emptyList()
        val raw = rawValue as? String
            ?: throw IllegalArgumentException("KDS 职责注册表类型错误 type=${rawValue.javaClass.name}")
        // Malformed JSON throws here, outside the per-record catch, so the whole read fails
        // instead of skipping records.
        val array = JSONArray(raw)
        val result = mutableListOf<KdsWorkDevice>()
        val seenSn = mutableSetOf<String>()
        repeat(array.length()) { index ->
            // Invalid records are logged and skipped; the rest of the registry is still returned.
            val item = try {
                array.getJSONObject(index).let {
                    val sn = (it.get("sn") as? String)?.trim().orEmpty()
                    // The SN joins seenSn only after the record fully validates, so a rejected
                    // record does not block a later valid record with the same SN.
                    require(sn.isNotBlank() && sn !in seenSn) { "KDS 注册设备 SN 缺失或重复 index=$index" }
                    // Going through toString keeps only whole numbers: 12 becomes "12" and then
                    // 12L, while 12.5 gives null and the record is rejected.
                    val recordShopId = (it.get("shopId") as? Number)?.toString()?.toLongOrNull()
                    require(recordShopId == shopId) { "KDS 注册设备不属于当前店铺 sn=$sn shopId=$recordShopId" }
                    // Unlike KdsWorkResponsibility.parse, any unknown or empty token rejects the
                    // record. For example, "garnish, pass" yields GARNISH and PASS, but
                    // "garnish,,pass" throws.
                    val responsibilities = requireNotNull(it.get("responsibilities") as? String).split(',').map { role ->
                        KdsWorkResponsibility.entries.firstOrNull { value ->
                            value.storageValue.equals(role.trim(), ignoreCase = true)
                        } ?: throw IllegalArgumentException("KDS 注册职责无效 sn=$sn role=$role")
                    }.toSet()
                    require(responsibilities.isNotEmpty()) { "KDS 注册职责为空 sn=$sn" }
                    // A record without boundStallIds is read as having no bound stalls.
                    val stalls = if (it.has("boundStallIds")) it.getJSONArray("boundStallIds") else JSONArray()
                    val boundStallIds = (0 until stalls.length()).map { stallIndex ->
                        (stalls.get(stallIndex) as? Number)?.toString()?.toLongOrNull()
                            ?.takeIf { stallId -> stallId > 0L }
                            ?: throw IllegalArgumentException("KDS 注册档口无效 sn=$sn index=$stallIndex")
                    }.toSet()
                    seenSn += sn
                    KdsWorkDevice(shopId, sn, it.optString("displayName"), responsibilities, boundStallIds)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logSyncFailure("KdsWorkRegistry", "隔离非法职责记录 shopId=$shopId index=$index", array.get(index).toString(), error)
                null
            }
            item?.let(result::add)
        }
        result
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logSyncFailure("KdsWorkRegistry", "读取职责注册表失败 shopId=$shopId key=$KDS_REGISTRY_DEVICES_KEY", rawValue?.toString(), error)
        throw error
    }
}

internal fun prepareKdsWorkRegistryUpsert(
    preferences: SharedPreferences,
    shopId: Long,
    device: KdsWorkDevice,
): String {
    // These checks mirror the read rules, so a device that passes them can be read back.
    require(device.shopId == shopId && device.sn.isNotBlank())
    require(device.responsibilities.isNotEmpty() && device.boundStallIds.all { it > 0L }) {
        "KDS 注册职责或档口无效 device=$device"
    }
    // Replaces any existing record with the same SN.
    return encodeKdsWorkDevices(readKdsWorkRegistry(preferences, shopId).filterNot { it.sn == device.sn } + device)
}

/**
 * Responsibilities are written in enum order and stall ids are sorted, so equal sets always encode
 * to the same text.
 */
internal fun encodeKdsWorkDevices(devices: List<KdsWorkDevice>): String = JSONArray().apply {
    devices.forEach { device ->
        put(
            JSONObject()
                .put("shopId", device.shopId)
                .put("sn", device.sn)
                .put("displayName", device.displayName)
                .put("responsibilities", KdsWorkResponsibility.format(device.responsibilities))
                .put("boundStallIds", JSONArray(device.boundStallIds.sorted())),
        )
    }
}.toString()
