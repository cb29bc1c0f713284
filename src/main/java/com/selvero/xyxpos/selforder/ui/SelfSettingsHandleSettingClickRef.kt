/*
 * Adapts a SelfSettingActivity into a one-argument function, so each clicked setting item is
 * routed through that activity's handleSettingClick dispatch.
 */
package com.selvero.xyxpos.selforder.ui

import com.selvero.xyxpos.selforder.bean.SelfSettingItemUiState

/**
 * 处理设置项点击的回调；等价于 [SelfSettingActivity.handleSettingClick]。
 */
private class SelfSettingsHandleSettingClickRef(
    private val receiver: SelfSettingActivity,
) : (SelfSettingItemUiState) -> Unit {
    override fun invoke(p1: SelfSettingItemUiState) = receiver.handleSettingClick(p1)
}
