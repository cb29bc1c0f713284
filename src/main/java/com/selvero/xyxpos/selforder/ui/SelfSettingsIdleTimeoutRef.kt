/*
 * Forwards a seconds value to the held activity, which applies, caches and persists the timeout.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 应用空闲超时时长（秒）。等价于 [SelfSettingActivity.applyIdleTimeoutSeconds]。
 */
private class SelfSettingsIdleTimeoutRef(
    private val receiver: SelfSettingActivity,
) : (Int) -> Unit {
    override fun invoke(p1: Int) = receiver.applyIdleTimeoutSeconds(p1)
}
