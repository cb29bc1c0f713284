/*
 * Assigns a fixed device purpose for the current shop scope. It builds one local config carrying
 * this device's trimmed SN and the chosen type. It passes two lambdas to
 * submitDevicePurposeAssignment: one loads the binding and one checks and records it. It then
 * commits that same config and returns the resulting token.
 */
package com.selvero.xyxpos.ordersystem.activation

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.ordersystem.device.DeviceAuthoritativeUnboundException
import com.selvero.xyxpos.ordersystem.device.DeviceBindingStore
import com.selvero.xyxpos.ordersystem.device.commitDevicePurposeAssignment
import com.selvero.xyxpos.ordersystem.device.recordDevicePurposeAssignment
import com.selvero.xyxpos.ordersystem.device.submitDevicePurposeAssignment
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore

/**
 * 固定设备用途写入口。
 *
 * 顺序：
 * 1. scope 守卫（expectedToken 仍是当前 scope）
 * 2. 提交用途分配，重新加载当前绑定设备
 * 3. 确认当前绑定与激活时的绑定一致（id、sn、deptId），记录分配意图
 * 4. 最后提交本地设备配置
 *
 * 任一步失败 → 抛出。
 */
internal suspend fun assignFixedDevicePurpose(
    context: Context,
    expectedToken: ShopDataScopeToken,
    activation: ActivationCheckResult.Active,
    purpose: SyncDeviceType,
): ShopDataScopeToken {
    // Fails before any store is read if the shop scope no longer matches expectedToken.
    ShopDataScope.requireUnchanged(expectedToken)
    // Binding as verified at activation; submitType compares the current id, sn and deptId against
    // this snapshot.
    val activated = activation.verifiedBinding.toLocalBindingInfo()
    // Trimmed once so the config's sn and hardwareSn are the same value.
    val deviceSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
    // Built once up front so the record step and the final commit receive the same config, with sn
    // and deviceType overwritten.
    val config = SyncLocalConfigStore(context).load(
        defaultDisplayName = DeviceIdentifierUtils.defaultDeviceDisplayName(),
    ).copy(
        sn = deviceSn,
        deviceType = purpose,
    )
    // loadBinding repeats the scope guard because the scope can change between entry and the
    // moment the binding is loaded.
    val tokenCommit = submitDevicePurposeAssignment(
        expectedToken.shopId,
        hardwareSn = deviceSn,
        loadBinding = {
            ShopDataScope.requireUnchanged(expectedToken)
            // 当前 token 下没有已绑定设备时视为未绑定
            DeviceBindingStore.load(context)
                ?: throw DeviceAuthoritativeUnboundException("当前 token 没有已绑定设备")
        },
        submitType = { current ->
            // 绑定在激活后发生变化时不再记录
            check(
                activated.id == current.id &&
                    activated.sn == current.sn &&
                    activated.deptId == current.deptId,
            ) {
                "设备激活绑定已变化 shopToken=$expectedToken activated=$activated current=$current"
            }
            recordDevicePurposeAssignment(
                context = context,
                shopToken = expectedToken,
                binding = current,
                config = config,
            )
        },
    )
    // The same config is passed again with initialImportRequired set to true, and the resulting
    // token is returned to the caller.
    return commitDevicePurposeAssignment(context, tokenCommit, config, expectedToken, initialImportRequired = true)
}
