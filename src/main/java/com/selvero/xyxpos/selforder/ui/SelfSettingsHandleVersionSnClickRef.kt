/*
 * Each call counts one SN tap on the held activity toward opening system settings.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 版本/SN 点击的回调；等价于
 * [SelfSettingActivity.handleVersionSnClick]。
 */
private class SelfSettingsHandleVersionSnClickRef(
    private val receiver: SelfSettingActivity,
) : () -> Unit {
    override fun invoke() = receiver.handleVersionSnClick()
}
