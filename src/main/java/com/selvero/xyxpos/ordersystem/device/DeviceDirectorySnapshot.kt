/*
 * Packs a shop's device list into a fixed JSON records string with a content digest, and rebuilds
 * checked devices from that string. create checks the invariants and serialises the devices in
 * sorted order. json exports the fields plus revision. decode takes such an export, confirms shop,
 * leader and epoch, reruns create's checks on the records and compares the digest. devices expands
 * the records with local and online flags for a given viewer.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

data class DeviceDirectorySnapshot(
    val shopId: Long,
    val leader: String,
    val epoch: Long,
    val records: String,
) {
    /**
     * Recomputed on every read as SHA-256 over shop, leader, epoch and records joined by '|'. Any
     * change to a field, including record order, gives a different hex string.
     */
    val revision: String
        get() {
            val key = "$shopId|$leader|$epoch|$records"
            val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            return digest.toHexString()
        }

    /**
     * The flags are recomputed on each call. With localSn 'A' and directlyConnected {'B'}, A and B
     * are online and C is offline. A device pending unbind is offline even if it is the local one.
     */
    fun devices(
        localSn: String,
        directlyConnected: Set<String>,
    ): List<CoreDeviceRuntimeInfo> =
        decodeRecords(records).map { device ->
            device.copy(
                isLocal = device.sn == localSn,
                isOnline = !device.unbindPending && (device.sn == localSn || device.sn in directlyConnected),
            )
        }

    fun json(): JSONObject =
        JSONObject()
            .put("shopId", shopId)
            .put("leader", leader)
            .put("epoch", epoch)
            .put("records", records)
            .put("revision", revision)

    companion object {
        fun create(
            shop: Long,
            leader: String,
            epoch: Long,
            devices: List<CoreDeviceRuntimeInfo>,
        ): DeviceDirectorySnapshot {
            require(shop > 0 && leader.isNotBlank() && epoch > 0)
            require(devices.map(CoreDeviceRuntimeInfo::sn).distinct().size == devices.size)
            require(devices.all { it.sn.isNotBlank() })
            // Exactly one device may be host, and it must be the leader. Two hosts, or a host
            // other than the leader, throw IllegalArgumentException.
            require(devices.count { it.isHost == true } == 1 && devices.single { it.isHost == true }.sn == leader)
            // Sorting by SN makes the records string independent of input order, so the same
            // devices keep the same revision. A null deviceId is written as 0.
            val records = devices
                .sortedBy(CoreDeviceRuntimeInfo::sn)
                .fold(JSONArray()) { array, device ->
                    array.put(
                        JSONObject()
                            .put("sn", device.sn)
                            .put("deviceId", device.deviceId ?: 0L)
                            .put("displayName", device.displayName)
                            .put("deviceTypeCode", device.deviceTypeCode)
                            .put("appVersion", device.appVersion)
                            .put("ipText", device.ipText)
                            .put("isHost", device.isHost)
                            .put("unbindPending", device.unbindPending)
                    )
                }
                .toString()
            return DeviceDirectorySnapshot(shop, leader, epoch, records)
        }

        fun decode(
            body: JSONObject,
            shop: Long,
            leader: String,
            epoch: Long,
        ): DeviceDirectorySnapshot {
            require(body.getLong("shopId") == shop && body.getString("leader") == leader && body.getLong("epoch") == epoch) {
                "设备资料快照不属于当前店铺或主机"
            }
            val records = body.getString("records")
            val snapshot = DeviceDirectorySnapshot(shop, leader, epoch, records)
            // This call runs only for its checks on the decoded records. The rebuilt snapshot is
            // discarded, and the stored records string is kept.
            create(shop, leader, epoch, decodeRecords(records))
            require(snapshot.revision == body.getString("revision")) { "设备资料摘要不匹配" }
            return snapshot
        }

        private fun decodeRecords(records: String): List<CoreDeviceRuntimeInfo> {
            val array = JSONArray(records)
            return (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                CoreDeviceRuntimeInfo(
                    sn = item.getString("sn"),
                    deviceId = item.getLong("deviceId").takeIf { it > 0 },
                    displayName = item.getString("displayName"),
                    deviceTypeCode = item.getString("deviceTypeCode"),
                    ipText = item.getString("ipText"),
                    isHost = item.opt("isHost") as? Boolean,
                    isLocal = false,
                    isOnline = false,
                    unbindPending = item.getBoolean("unbindPending"),
                    appVersion = item.optString("appVersion"),
                )
            }
        }
    }
}
