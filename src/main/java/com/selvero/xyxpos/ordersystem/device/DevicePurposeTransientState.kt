/*
 * Registers a single purpose-lifecycle listener that resets in-memory state tied to a device
 * purpose. For each current snapshot, the listener decides per component whether to clear its
 * state, based on whether the purpose changed and which purpose is now active.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context

import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.kds.KdsNoticeCenter
import com.selvero.xyxpos.selforder.ui.SelfDevicePurposeLifecycle

import kotlin.collections.setOf

/**
 * 统一注册设备终端目的切换后的内存态回收。
 *
 * 监听进程内终端目的生命周期，离开或切换目的时清理自助点餐会话、KDS 通知与客显。
 */
object DevicePurposeTransientState {
    fun install(context: Context) {
        // This runs before registration, so the lock store is ready before any callback calls
        // markUnlocked.
        AppScreenLockStore.initialize(context)
        CoreDevicePurposeLifecycle.register(
            key = "terminalTransientState"
        ) { previous: CoreDevicePurposeSnapshot?, current: CoreDevicePurposeSnapshot ->
            if (!current.isCurrent) return@register
            // The first callback has no previous snapshot, so it never counts as a change.
            val purposeChanged = previous != null && previous != current

            // 同目的重新注册时，只有离开对应目的或目的真正变化才清理一次性会话。
            if (purposeChanged || current.type != BackendDeviceType.SELF_SERVICE) {
                SelfDevicePurposeLifecycle.leaveCustomerSession()
            }
            if (purposeChanged || current.type != BackendDeviceType.KDS) {
                KdsNoticeCenter.leaveDevicePurpose()
            }
            if (purposeChanged) {
                CustomerDisplayManager.release()
            }

            // For example, the same KDS purpose reported again keeps the lock, while switching
            // purposes, or being self-service or advertising, clears it.
            if (purposeChanged || current.type in setOf(BackendDeviceType.SELF_SERVICE, BackendDeviceType.AD)) {
                AppScreenLockStore.markUnlocked()
            }
        }
    }
}
