/*
 * Checks and records a device purpose assignment. submitDevicePurposeAssignment loads the remote
 * binding and checks it against the expected shop and hardware serial before it runs the submit
 * callback, so a mismatched binding throws before anything is submitted.
 * recordDevicePurposeAssignment stores an upload record as a JSON payload tied to the shop token.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig
import java.util.UUID

suspend fun submitDevicePurposeAssignment(
    shopId: Long,
    hardwareSn: String,
    loadBinding: suspend () -> DeviceRemoteInfo,
    submitType: suspend (DeviceRemoteInfo) -> Unit,
): DeviceRemoteInfo {
    val binding = loadBinding()
    requireIdentity(shopId, hardwareSn, binding)
    submitType(binding)
    return binding
}

private fun requireIdentity(
    shopId: Long,
    hardwareSn: String,
    binding: DeviceRemoteInfo,
) {
    // Any failed condition throws, including a null bind or null id, a local binding, another
    // shop, or a blank or differing serial.
    if (
        shopId <= 0 ||
        binding.bind != true ||
        binding.isLocal ||
        binding.id?.let { it > 0L } != true ||
        binding.deptId != shopId ||
        hardwareSn.isBlank() ||
        binding.sn != hardwareSn
    ) {
        error("当前设备绑定身份不完整")
    }
}

suspend fun recordDevicePurposeAssignment(
    context: Context,
    shopToken: ShopDataScopeToken,
    binding: DeviceRemoteInfo,
    config: SyncLocalDeviceConfig,
) {
    DeviceTypeUploadStore.record(
        context,
        shopToken,
        config.sn,
        JSONObject()
            .fluentPut("requestId", UUID.randomUUID().toString())
            .fluentPut("shopId", shopToken.shopId)
            .fluentPut("deviceId", checkNotNull(binding.id))
            .fluentPut("sn", binding.sn)
            .fluentPut("targetType", config.deviceType.toBackendDeviceType())
            .toJSONString(),
        { ShopDataScope.requireUnchanged(shopToken) },
    )
}
