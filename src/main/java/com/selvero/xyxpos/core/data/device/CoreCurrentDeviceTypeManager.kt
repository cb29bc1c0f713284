/*
 * Handles three kinds of device role change for a shop: making a peer the master, switching this
 * device's type, and accepting a type change sent by a peer. Every method runs on Dispatchers.IO
 * and checks device identity against runtime records or the local binding before acting. They call
 * ShopDataScope.requireUnchanged with the shop token between steps, so work stops if the shop
 * scope moved meanwhile. switchDeviceType validates local state, calls submitDeviceType to send
 * the request, then saves the type locally through OrderSyncBridge; applyPeerTypeChange is the
 * receiving side for a peer's request.
 */
package com.selvero.xyxpos.core.data.device

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.device.canBecomeMaster
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CoreCurrentDeviceTypeManager {
    @Volatile
    var validateMasterSwitch: (suspend (targetSn: String) -> Unit)? = null

    suspend fun switchMasterDevice(targetSn: String, targetDeviceId: Long, token: ShopDataScopeToken): Unit = withContext(Dispatchers.IO) {
        // Stage name decides which failure text is shown and is written to the log
        var stage = "validate"
        try {
            // single throws when no runtime device, or more than one, has this sn, and that lands
            // in the catch at the validate stage.
            val device = CoreDeviceRuntimeBridge.loadRuntimeDevices(token).single { it.sn == targetSn }
            check(device.deviceId == targetDeviceId && device.isOnline)
            check(device.canBecomeMaster())
            // Checked after the device lookup, so a scope change during loading aborts before any
            // LAN switch starts.
            ShopDataScope.requireUnchanged(token)
            stage = "lan_switch"
            val synchronization = OrderSyncBridge.switchMasterDevice(targetSn)
            // Both overall success and the target's own success are required; a partial sync that
            // missed the target fails here.
            check(synchronization.isAllSuccess && targetSn in synchronization.successSns) { "同步主机切换失败" }
            CoreLogger.i("DeviceMasterSwitch", "切主完成 shopId=${token.shopId} sn=$targetSn deviceId=$targetDeviceId")
        } catch (cause: Exception) {
            CoreLogger.e("DeviceMasterSwitch", "切主失败 stage=$stage shopId=${token.shopId} sn=$targetSn deviceId=$targetDeviceId", cause)
            // Cancellation is logged but rethrown as is, so it never becomes a user-facing
            // failure.
            if (cause is CancellationException) throw cause
            val message = CoreText.resource(
                if (stage == "lan_switch") {
                    R.string.core_master_switch_lan_failed
                } else {
                    R.string.core_master_switch_validation_failed
                },
            )
            // Failure text carried by a request error wins over the stage-based resource text.
            throw CoreOperationException(cause.requestFailureTextOrNull() ?: message, cause)
        }
    }

    suspend fun switchDeviceType(
        expectedSn: String,
        expectedShopToken: ShopDataScopeToken,
        expectedCurrentTypeCode: String,
        targetTypeCode: String,
    ): Unit = withContext(Dispatchers.IO) {
        ShopDataScope.requireUnchanged(expectedShopToken)
        val binding = CoreDeviceRuntimeBridge.loadLocalDeviceBinding()
            ?: error("本机设备绑定不存在")
        val deviceId = binding.deviceId
        check(
            binding.shopId == expectedShopToken.shopId &&
                binding.sn.equals(expectedSn, ignoreCase = true) &&
                binding.bound == true &&
                deviceId != null &&
                deviceId > 0L,
        ) { "本机设备绑定身份不完整" }
        // The runtime record is used only when shop, binding generation and sn all match;
        // otherwise type and host state fall back to the binding.
        val runtimeDevice = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice()
            ?.takeIf {
                it.shopId == expectedShopToken.shopId &&
                    it.bindingGeneration == expectedShopToken.generation &&
                    it.sn.equals(expectedSn, ignoreCase = true)
            }
        val currentDeviceType = runtimeDevice?.deviceTypeCode ?: binding.localDeviceTypeCode
        // Also accepting the target type lets a retry pass after the server already applied it:
        // page showed A, target B, current now B, so the check holds.
        check(currentDeviceType == expectedCurrentTypeCode || currentDeviceType == targetTypeCode) {
            "页面设备类型已失效"
        }
        // Host state has no default: if neither source has it, the switch stops here.
        val isHost = runtimeDevice?.isHost ?: binding.localIsHost
            ?: error("本机主机状态缺失")
        submitDeviceType(
            expectedSn = expectedSn,
            expectedShopToken = expectedShopToken,
            deviceId = deviceId,
            isHost = isHost,
            targetTypeCode = targetTypeCode,
        )
        ShopDataScope.requireUnchanged(expectedShopToken)
        val synchronization = OrderSyncBridge.switchLocalDeviceType(
            expectedDeviceSn = expectedSn,
            expectedShopToken = expectedShopToken,
            deviceTypeCode = targetTypeCode,
        )
        // The server has already accepted the new type here, so this failure concerns only the
        // locally saved configuration.
        check(synchronization.isAllSuccess) { "设备用途已提交但本机配置未保存，请重试" }
    }

    suspend fun submitDeviceType(
        expectedSn: String,
        expectedShopToken: ShopDataScopeToken,
        deviceId: Long,
        isHost: Boolean,
        targetTypeCode: String,
    ): Unit = withContext(Dispatchers.IO) {
        // Blank sn fails, and the sn must equal the cached hardware sn ignoring case.
        check(expectedSn.isNotBlank() && expectedSn.equals(DeviceIdentifierUtils.cachedDeviceSn(), ignoreCase = true)) {
            "页面设备 SN 尚未由硬件确认"
        }
        check(BackendDeviceType.fromValue(targetTypeCode) != null) { "目标设备类型无效" }
        check(deviceId > 0L) { "本机设备 ID 缺失" }
        // A host may only move to the CASHIER type: with isHost true and any other target the
        // check throws.
        check(!isHost || targetTypeCode == BackendDeviceType.CASHIER.value) { "请先将其他 POS 设为主机" }
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Each call sends a new random requestId.
        val requestBody = JSONObject()
            .fluentPut("requestId", UUID.randomUUID().toString())
            .fluentPut("shopId", expectedShopToken.shopId)
            .fluentPut("deviceId", deviceId)
            .fluentPut("sn", expectedSn)
            .fluentPut("targetType", targetTypeCode)
            .toJSONString()
        CoreDeviceRuntimeBridge.requestLocalDeviceTypeChange(requestBody, expectedShopToken)
        // Checked again after the request so the caller learns if the scope changed while it was
        // in flight.
        ShopDataScope.requireUnchanged(expectedShopToken)
    }

    suspend fun applyPeerTypeChange(
        sourceSn: String,
        body: String,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        // validateOrigin runs before parsing and is also passed to the later load and record
        // calls.
        validateOrigin()
        val json = JSONObject.parseObject(body)
        // A missing shopId makes getLong return null, which never equals the token's shopId, so
        // the request is rejected.
        check(json.getLong("shopId") == token.shopId) { "设备用途请求跨店" }
        val source = CoreDeviceRuntimeBridge.loadRuntimeDevices(token, validateOrigin).single { it.sn == sourceSn }
        val requestDeviceId = json.getLong("deviceId")
        val requestSn = json.getString("sn")
        check(
            requestDeviceId != null &&
                requestDeviceId > 0L &&
                source.deviceId == requestDeviceId &&
                !requestSn.isNullOrBlank() &&
                source.sn.equals(requestSn, ignoreCase = true),
        ) { "设备用途请求与来源设备身份不一致" }
        val targetType = json.getString("targetType")
        check(BackendDeviceType.fromValue(targetType) != null) { "目标类型无效" }
        // Here a null isHost counts as not host, whereas switchDeviceType stops when host state is
        // missing.
        check(source.isHost != true || targetType == BackendDeviceType.CASHIER.value) { "请先将其他 POS 设为主机" }
        ShopDataScope.requireUnchanged(token)
        // The body is recorded exactly as received, after all checks passed.
        CoreDeviceRuntimeBridge.recordDeviceTypeChange(sourceSn, body, token, validateOrigin)
    }
}
