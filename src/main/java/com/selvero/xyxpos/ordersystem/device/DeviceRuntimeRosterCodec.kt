/*
 * Converts device runtime rows to and from the JSON array string kept in preferences. Encoding
 * writes one object per device. Decoding reads it back, treats null input as an empty array and
 * marks every row as neither local nor online. It drops rows whose sn is blank.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null deviceId is written as 0, which decodeDeviceRoster turns back into null because it keeps
 * only ids above zero.
 */
internal fun encodeDeviceRoster(devices: List<CoreDeviceRuntimeInfo>): String {
    val array = JSONArray()
    devices.forEach { device ->
        array.put(
            JSONObject()
                .put("sn", device.sn)
                .put("id", device.deviceId ?: 0L)
                .put("name", device.displayName)
                .put("type", device.deviceTypeCode)
                .put("appVersion", device.appVersion)
                .put("ip", device.ipText)
                .put("isHost", device.isHost),
        )
    }
    return array.toString()
}

internal fun decodeDeviceRoster(raw: String?): List<CoreDeviceRuntimeInfo> {
    // Malformed JSON, or a row missing sn, name, type or ip, throws from the org.json getters.
    val array = JSONArray(raw ?: "[]")
    return buildList {
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            // isHost stays null unless a real boolean was stored, since the safe cast rejects any
            // other value.
            add(
                CoreDeviceRuntimeInfo(
                    sn = item.getString("sn"),
                    deviceId = item.optLong("id").takeIf { it > 0L },
                    displayName = item.getString("name"),
                    deviceTypeCode = item.getString("type"),
                    ipText = item.getString("ip"),
                    appVersion = item.optString("appVersion"),
                    isHost = item.opt("isHost") as? Boolean,
                    isLocal = false,
                    isOnline = false,
                ),
            )
        }
    }.filter { it.sn.isNotBlank() }
}
