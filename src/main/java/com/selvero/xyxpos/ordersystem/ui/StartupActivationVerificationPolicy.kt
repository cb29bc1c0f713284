/*
 * Decides, for each device type, whether startup must verify activation online; every listed type
 * currently answers true.
 */
package com.selvero.xyxpos.ordersystem.ui

import com.selvero.xyxpos.sync.model.SyncDeviceType

/**
 * 启动时是否必须实时验证激活（决定网络错误时的降级策略）。
 *
 * 这里枚举了 `SyncDeviceType` 的**全部**成员且**不带 else 分支**：新增枚举成员时
 * Kotlin 会编译报错（when 不穷举），强迫开发者为新设备选定降级策略，避免被宽松分支静默放行。
 *
 * 当前所有设备类型都要求验证（返回 `true`）。
 */
internal object StartupActivationVerificationPolicy {
    fun requiresVerification(deviceType: SyncDeviceType): Boolean = when (deviceType) {
        // The trailing comma lets all six members share one branch, and the exhaustive when still
        // has no else branch.
        SyncDeviceType.POS,
        SyncDeviceType.WAITER,
        SyncDeviceType.SUB_DEVICE,
        SyncDeviceType.SELF_ORDER,
        SyncDeviceType.AD_DISPLAY,
        SyncDeviceType.DINING_QUEUE,
        -> true
    }
}
