/*
 * Adapts BusinessDataResetManager into a suspending no-argument function that returns its reset
 * execution result; each call runs resetAllDevices with no arguments passed.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.core.data.reset.BusinessDataResetExecutionResult
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager

/**
 * 「全设备重置」回调，以默认重置范围调用 [BusinessDataResetManager.resetAllDevices]。
 */
private class SelfSettingsResetAllDevicesRef(
    private val receiver: BusinessDataResetManager,
) : suspend () -> BusinessDataResetExecutionResult {
    override suspend fun invoke(): BusinessDataResetExecutionResult =
        receiver.resetAllDevices()
}
