/*
 * Turns backend directory rows into device records, dropping rows without a positive id, with a
 * blank sn, or whose deptId differs from the shop. Kept devices are filled only from the row's sn,
 * id and name, with the other fields empty, null or false.
 */
package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo

/** Parses a backend branch-device directory list, keeping only valid devices of the given shop. */
fun backendDirectoryDevices(rows: List<JSONObject>, shopId: Long): List<CoreDeviceRuntimeInfo> =
    rows.mapNotNull { row ->
        row.getLong("id")
            ?.takeIf { it > 0L }
            ?.let { id ->
                val sn = row.getString("sn").orEmpty()
                // A shopId of zero or below rejects every row, so an unknown shop yields an empty
                // list, not all devices.
                val belongsToShop = shopId > 0L &&
                    row.getLong("deptId") == shopId &&
                    sn.isNotBlank()
                // Returning null lets mapNotNull drop the row.
                if (!belongsToShop) null
                else CoreDeviceRuntimeInfo(
                    sn,
                    id,
                    row.getString("name").orEmpty(),
                    "",
                    "",
                    null,
                    false,
                    false,
                )
            }
    }
