/*
 * Forwards the chosen screen wake flag to the held activity, which updates state, caches and
 * persists it.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 应用屏幕唤醒开关。等价于 [SelfSettingActivity.applyScreenWakeEnabled]。
 */
private class SelfSettingsScreenWakeRef(
    private val receiver: SelfSettingActivity,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = receiver.applyScreenWakeEnabled(p1)
}
