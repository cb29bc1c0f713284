/*
 * Forwards the chosen sensor flag to the held activity, which updates state, caches and persists
 * it.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 应用人体感应开关。等价于 [SelfSettingActivity.applyHumanSensorEnabled]。
 */
private class SelfSettingsHumanSensorRef(
    private val receiver: SelfSettingActivity,
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) = receiver.applyHumanSensorEnabled(p1)
}
