/*
 * Each call runs the held activity's reset request, which opens confirmation only when the host
 * check passes.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 请求重置门店数据的回调；等价于 [SelfSettingActivity.requestResetStoreData]。
 */
private class SelfSettingsRequestResetStoreDataRef(
    private val receiver: SelfSettingActivity,
) : () -> Unit {
    override fun invoke() = receiver.requestResetStoreData()
}
