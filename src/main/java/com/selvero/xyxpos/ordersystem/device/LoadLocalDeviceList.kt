/*
 * Builds the current shop's device list from the runtime snapshot, the persisted directory
 * snapshot and the directory context captured at the start. The same checks run before and during
 * each read, and again at the end: coroutine active, shop scope unchanged, directory context
 * current, and origin valid. Foreign-shop serial numbers are removed, the local and online flags
 * are recomputed, and pending unbinds are overlaid last.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceShopOwnershipStore
import com.selvero.xyxpos.core.device.CoreDeviceUnbindStore
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * 读取本地设备清单；每一步读取前后都通过 [requireCurrent] 校验协程、店铺作用域、目录上下文与来源仍然有效。
 */
internal suspend fun loadLocalDeviceList(
    expectedToken: ShopDataScopeToken,
    context: Context,
    validateOrigin: () -> Unit,
): List<CoreDeviceRuntimeInfo> {
    val token = expectedToken
    val executionContext = currentCoroutineContext()
    // Captured once and reused, so every later check and the final projection work against this
    // same directory context.
    val directoryContext = DeviceDirectoryRepository.captureLocalDirectory(token)
    requireCurrent(
        executionContext = executionContext,
        token = token,
        context = directoryContext,
        validateOrigin = validateOrigin,
    )

    // 设备清单的本机识别由 runtime 快照提供 self/sn；这里不依赖 roster 里的 key 反推当前机器。
    val observedRuntimeDevices = DeviceRuntimeSnapshotRepository.load(
        context = context,
        discoverIfNeeded = false,
        expectedToken = token,
    ) {
        executionContext.ensureActive()
        ShopDataScope.requireUnchanged(token)
        directoryContext.requireCurrent()
        validateOrigin()
    }
    val currentDeviceSn = observedRuntimeDevices.firstOrNull { info -> info.isLocal }?.sn.orEmpty()
    val syncDevices = OrderSyncTaskService.directlyReachableDevices()

    // ── 持久化成员快照（读取过程中持续校验当前作用域） ─────────────────
    val persistedMembers = DeviceDirectoryRepository
        .readLastSnapshot(token) {
            executionContext.ensureActive()
            ShopDataScope.requireUnchanged(token)
            directoryContext.requireCurrent()
            validateOrigin()
        }
        ?.devices(currentDeviceSn, syncDevices)
        .orEmpty()
    // ── 外店设备 SN ────────────────
    val foreignDeviceSns = CoreDeviceShopOwnershipStore.foreignSns(
        context = context,
        shopId = token.shopId,
    )
    // ── 计算最终显示列表 ──────────────────────────────────────────────────────
    // 过滤外店设备：只显示属于当前店铺的条目。
    // 服务端清单可用时直接按清单投影 runtime 观察结果；
    // 服务端清单不可用时，合并持久化成员与 runtime 观察结果作为本地兜底。
    val filtered = when {
        // When the context holds server members, the runtime observations are used as they are and
        // project filters them. Otherwise the persisted members are merged with the runtime
        // observations, and foreign serial numbers are passed as removed.
        directoryContext.members != null -> observedRuntimeDevices
        else -> mergeDeviceDirectory(
            confirmed = persistedMembers,
            observed = observedRuntimeDevices,
            removedSns = foreignDeviceSns,
        )
    }.let { devices -> directoryContext.project(devices, foreignDeviceSns) }
    // Example: with current sn A and reachable set {B}, A and B are online and C is offline. An
    // entry with a pending unbind is offline even if it is A.
    val devices = filtered.map { info ->
        info.copy(
            // 当前应用主机按本机 sn 判定。
            isLocal = info.sn == currentDeviceSn,
            isOnline = !info.unbindPending &&
                (info.sn == currentDeviceSn || info.sn in syncDevices),
        )
    }
    val overlaid = CoreDeviceUnbindStore.overlay(context, token.shopId, devices)
    // This re-check follows the overlay, which is the last read, so no read happens after the
    // final check.
    return ShopDataScope.withUnchanged(token) {
        requireCurrent(
            executionContext = executionContext,
            token = token,
            context = directoryContext,
            validateOrigin = validateOrigin,
        )
        overlaid
    }
}

/**
 * Cancellation is tested first, then shop scope, directory context and origin. The lambdas passed
 * to the repositories above repeat this sequence inline.
 */
internal fun requireCurrent(
    executionContext: CoroutineContext,
    token: ShopDataScopeToken,
    context: DeviceDirectoryReadContext,
    validateOrigin: () -> Unit,
) {
    executionContext.ensureActive()
    ShopDataScope.requireUnchanged(token)
    context.requireCurrent()
    validateOrigin()
}
