/*
 * Holds one activity and, on each call, starts that activity's app update check.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 「检查更新」回调；
 * 等价于 [SelfSettingActivity.checkAppUpdate]。
 */
private class SelfSettingsCheckAppUpdateRef(
    private val receiver: SelfSettingActivity,
) : () -> Unit {
    override fun invoke() = receiver.checkAppUpdate()
}
