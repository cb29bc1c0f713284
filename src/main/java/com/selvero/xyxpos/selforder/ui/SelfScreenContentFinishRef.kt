/*
 * Wraps a SelfSettingActivity as a no-argument function object; calling it closes that activity.
 */
package com.selvero.xyxpos.selforder.ui

/**
 * 关闭当前 Activity 的回调；等价于 [SelfSettingActivity.finish]。
 */
private class SelfScreenContentFinishRef(
    private val receiver: SelfSettingActivity,
) : () -> Unit {
    override fun invoke() = receiver.finish()
}
