package com.selvero.xyxpos.ordersystem.device

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * Any contract breach throws instead of returning partial data. Every row must belong to shopId
 * and have a positive id and a non-blank sn, and ids and sns must be unique across the list.
 */
internal fun parseAuthoritativeDeviceList(
    body: JSONObject,
    shopId: Long,
): List<DeviceRemoteInfo> {
    val data = body["data"] as? JSONArray
        ?: throw DeviceContractViolationException("店铺设备列表成功响应缺少 data 数组")
    val result = buildList(data.size) {
        for (index in 0 until data.size) {
            val item = data[index] as? JSONObject
                ?: throw DeviceContractViolationException("店铺设备列表第 $index 项不是对象")
            val device = item.toDeviceRemoteInfo()
            if (device.deptId != shopId) {
                throw DeviceContractViolationException(
                    "店铺设备列表包含错店数据：expected=$shopId, actual=${device.deptId}",
                )
            }
            if (device.id == null || device.id <= 0L || device.sn.isBlank()) {
                throw DeviceContractViolationException("店铺设备列表第 $index 项身份不完整")
            }
            // The trailing boolean flag is always cleared on rows from the authoritative list.
            add(device.copy(isLocal = false))
        }
    }
    // Duplicates are checked only after every row has passed, so a wrong-shop or incomplete row is
    // reported ahead of any duplicate.
    result.groupingBy { it.id }.eachCount().entries.firstOrNull { it.value > 1 }?.let { duplicate ->
        throw DeviceContractViolationException("店铺设备列表包含重复设备 ID：${duplicate.key}")
    }
    result.groupingBy { it.sn }.eachCount().entries.firstOrNull { it.value > 1 }?.let { duplicate ->
        throw DeviceContractViolationException("店铺设备列表包含重复设备 SN：${duplicate.key}")
    }
    return result
}
