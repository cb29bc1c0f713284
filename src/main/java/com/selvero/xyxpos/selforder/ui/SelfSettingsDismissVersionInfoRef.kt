/*
 * Each call closes the held activity's version dialog and resets its SN tap count.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 关闭版本信息弹窗的回调；等价于
 * [SelfSettingActivity.dismissVersionInfo]。
 */
private class SelfSettingsDismissVersionInfoRef(
    private val receiver: SelfSettingActivity,
) : () -> Unit {
    override fun invoke() = receiver.dismissVersionInfo()
}
