/*
 * Reconciles a server-confirmed device binding with the binding and shop-scoped data stored on
 * this device, and throws when the device identity does not check out. refreshCurrentBinding and
 * preparePendingDevicePurpose both call clearOldShopDataIfRebound, which works out whether the
 * shop changed and clears the old shop's data before the new binding is saved.
 * prepareFreshActivation runs a longer ordered sequence inside a DeviceFreshActivationScope and
 * rolls back the bound shop when any step fails. Each write is tied to a binding generation or a
 * ShopDataScopeToken, and the generation is carried from one step to the next.
 */
package com.selvero.xyxpos.ordersystem.device

import android.content.Context
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderReportQueue
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.ShopScopedDataManager
import com.selvero.xyxpos.core.data.sync.runIndependentSyncSteps
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reconciles the locally stored device binding and shop-scoped data with the
 * remote device binding, including cleanup when the device moves to another shop.
 */
internal object DeviceShopBindingReconciler {

    /**
     * Validates the verified binding, runs shop-change cleanup, fills in missing names, saves the
     * binding and reports what changed. Each identity check runs before any cleanup or save, so a
     * rejected binding leaves storage untouched.
     */
    suspend fun refreshCurrentBinding(
        context: Context,
        verifiedBinding: VerifiedCurrentDeviceBinding,
    ): DeviceShopBindingRefreshResult {
        val appContext = context.applicationContext
        val baseToken = ShopDataScope.captureToken()
        var remoteInfo = verifiedBinding.toLocalBindingInfo()
        // Checks the scope against the token captured before the conversion; baseToken.generation
        // is later passed to the cleanup step as the expected generation.
        ShopDataScope.requireUnchanged(baseToken)

        // 已绑定设备必须明确绑定，并带有有效的店铺编号和完整身份。
        val remoteShopId = remoteInfo.deptId?.takeIf { it > 0 }
        // Bind must be exactly true, so both null and false throw. This check runs before the
        // shop-id check, so an unbound device with no shop id is reported as unbound rather than
        // as a contract violation.
        if (remoteInfo.bind != true) {
            throw DeviceAuthoritativeUnboundException(
                "当前设备未明确绑定：bind=${remoteInfo.bind}",
            )
        }
        // remoteShopId is null when deptId is null or not positive, so a deptId of 0 ends here as
        // a contract violation.
        if (remoteShopId == null) {
            throw DeviceContractViolationException("当前已绑定设备缺少有效店铺编号")
        }
        val remoteDeviceId = remoteInfo.id
        if (remoteDeviceId == null || remoteDeviceId <= 0 || remoteInfo.sn.isBlank()) {
            throw DeviceContractViolationException("当前已绑定设备身份不完整")
        }

        // 只沿用同一设备、同一店铺的已保存绑定。
        val storedBinding = DeviceBindingStore.load(appContext)
        // All four fields must match. If the same device moved from shop 5 to shop 7,
        // previousBinding is null and no stored names are carried over.
        val previousBinding = storedBinding
            ?.takeIf {
                it.bind == true &&
                    it.deptId == remoteShopId &&
                    it.id == remoteDeviceId &&
                    it.sn == remoteInfo.sn
            }

        // 后端返回的 SN 必须与本机硬件 SN 一致。
        val actualSn = DeviceIdentifierUtils.getDeviceSn(appContext).trim()
        // Both sides are trimmed before comparing, so " SN1" from the backend matches hardware
        // "SN1". A blank hardware SN is always rejected.
        if (actualSn.isBlank() || remoteInfo.sn.trim() != actualSn) {
            throw DeviceContractViolationException(
                "当前 token 设备与本机硬件不一致：backend=${remoteInfo.sn}, hardware=$actualSn",
            )
        }

        // The shop info snapshot is read before cleanup and before the cache refresh, so it holds
        // the shop as it was before this call. Only its name is used below.
        val oldShopId = ShopInfoManager.peekShopInfo()
        // Returns whether the shop changed and the token that the save below must match as
        // expectedShopToken.
        val cleanupTransition = clearOldShopDataIfRebound(appContext, remoteInfo, baseToken.generation)
        val shopChanged = cleanupTransition.changed

        // 远端未给出名称时，只能沿用同设备已保存的绑定。
        val resolvedName = remoteInfo.name.ifBlank {
            previousBinding?.name.orEmpty()
        }
        // 店铺变更时不沿用旧门店名。
        val resolvedShopName = remoteInfo.shopName.ifBlank {
            // Example: the backend sends a blank shopName and the shop changed, so the name
            // becomes "". A blank remote name in the same shop keeps the stored name.
            if (shopChanged) "" else previousBinding?.shopName.orEmpty()
        }

        // Replaces nullable fields with the validated values and marks the binding as a confirmed
        // remote binding.
        remoteInfo = remoteInfo.copy(
            id = remoteDeviceId,
            sn = remoteInfo.sn,
            name = resolvedName,
            isLocal = false,
            type = remoteInfo.type,
            bind = true,
            host = remoteInfo.host,
            deptId = remoteShopId,
            shopName = resolvedShopName,
        )

        // 保存绑定；店铺变更时再刷新店铺信息缓存。
        val newBindingToken = DeviceBindingStore.save(
            context = appContext,
            info = remoteInfo,
            allowShopChange = shopChanged,
            expectedShopToken = cleanupTransition.token,
        )
        // The shop info cache is reloaded only when the shop changed. A name change in the same
        // shop goes through updateIdentityFromDeviceBinding below instead.
        if (shopChanged) {
            ShopInfoManager.refreshCacheFromDatabase()
        }

        // 同店铺门店名变化时只更新店铺身份。
        val shopNameChanged = !shopChanged &&
            remoteInfo.shopName.isNotBlank() &&
            (oldShopId?.name.orEmpty()).trim() != remoteInfo.shopName.trim()

        // Waits for the database, then checks that the scope still matches the token returned by
        // the save, before writing the new shop identity.
        if (shopNameChanged) {
            CoreDatabaseManager.awaitInitialized()
            ShopDataScope.requireUnchanged(newBindingToken)
            ShopInfoManager.updateIdentityFromDeviceBinding(
                shopId = remoteInfo.deptId,
                shopName = remoteInfo.shopName,
            )
        }

        CoreLogger.i(
            TAG,
            "binding_remote_refresh " +
                "shopChanged=$shopChanged " +
                "nameChanged=$shopNameChanged " +
                "oldDeptId=${storedBinding?.deptId} " +
                "newDeptId=${remoteInfo.deptId} " +
                "sn=${remoteInfo.sn}",
        )

        // oldShopId comes from the stored binding and is null when nothing was stored before.
        return DeviceShopBindingRefreshResult(
            shopBindingChanged = shopChanged,
            shopNameChanged = shopNameChanged,
            oldShopId = storedBinding?.deptId,
            newShopId = remoteShopId,
            shopToken = newBindingToken,
        )
    }
    /**
     * Log tag shared by all three flows in this object.
     */
    private const val TAG = "ShopContext"

    /**
     * Ordered activation: mark the cached activation as false, strip the type from any existing
     * binding, reset order sync, clear the sync assignment and the bound shop, save a local
     * provisional binding, clear the new shop's queue and data, save the final binding, then mark
     * activation as true. Each store write runs inside boundary.commit or boundary.publish, and
     * adopt takes each returned token so that later steps use the newest generation.
     */
    suspend fun prepareFreshActivation(
        context: Context,
        remoteInfo: DeviceRemoteInfo,
        expectedGeneration: Long,
    ): ShopDataScopeToken {
        val boundary = DeviceFreshActivationScope(expectedGeneration)
        val appContext = context.applicationContext
        return try {
            boundary.requireCurrent()
            // A binding the server did not confirm, or one flagged as local, cannot start a fresh
            // activation.
            if (remoteInfo.bind != true || remoteInfo.isLocal) {
                throw IllegalStateException("fresh activation missing explicit remote binding confirmation")
            }
            val remoteDeviceId = remoteInfo.id
                ?.takeIf { it > 0L }
                ?: throw IllegalStateException("fresh activation missing complete remote device identity")
            val actualSn = DeviceIdentifierUtils.getDeviceSn(appContext).trim()
            // Unlike refreshCurrentBinding, this also rejects a blank remote SN on its own. Both
            // sides are trimmed.
            if (actualSn.isBlank() || remoteInfo.sn.isBlank() || remoteInfo.sn.trim() != actualSn) {
                throw IllegalStateException("fresh activation device identity does not match local hardware")
            }
            val newDeptId = remoteInfo.deptId
                ?.takeIf { it > 0L }
                ?: throw IllegalArgumentException("fresh activation missing remote shop id")

            // 激活完成前先关闭本地激活缓存。
            boundary.commit {
                // Written before any binding change. A failed write throws and goes to the
                // rollback path.
                if (!CorePreferenceCache.saveCachedActivationStatusCommitted(appContext, false)) {
                    throw IllegalStateException("设备绑定信息保存失败")
                }
            }

            val existingBinding = DeviceBindingStore.load(appContext)
            val oldDeptId = existingBinding
                ?.deptId
                ?.takeIf { it > 0L }

            // Runs only for a stored binding that is bound and has a positive shop id. It is
            // re-saved with an empty type and a forced generation advance, so boundary.generation
            // moves forward after adopt.
            if (existingBinding?.bind == true && oldDeptId != null) {
                // 存在旧绑定时，先清空其设备类型后重新发布。
                boundary.publish {
                    boundary.adopt(
                        DeviceBindingStore.save(
                            context = appContext,
                            info = existingBinding.copy(type = ""),
                            forceBindingGenerationAdvance = true,
                            expectedBindingGeneration = boundary.generation,
                            validateBeforeCommit = boundary::requireAssignmentUnchanged,
                        ),
                    )
                }
            }

            // Read after the possible adopt above, so the order-sync reset expects the advanced
            // generation.
            val generation = boundary.generation
            CoreDatabaseManager.awaitInitialized()

            // With an old shop, its report queue is cleared and order sync is reset for unbind,
            // even when the new shop is the same id. Without one, only the rebind reset runs.
            if (oldDeptId != null) {
                // 旧店铺的订单上报队列和同步任务即使与新店铺相同也要清理。
                boundary.commit {
                    if (!OrderReportQueue.clearForDeviceUnbind(oldDeptId)) {
                        throw IllegalStateException("fresh activation failed to clear old order report queue")
                    }
                }
                OrderSyncTaskService.resetForDeviceUnbind(
                    appContext,
                    oldDeptId,
                    generation,
                    boundary::requireAssignmentUnchanged,
                )
            } else {
                OrderSyncTaskService.resetForShopRebind(
                    appContext,
                    generation,
                    boundary::requireAssignmentUnchanged,
                )
            }

            // The returned flag is only reported in the final log line.
            val syncConfigCleared = boundary.commit {
                SyncLocalConfigStore(appContext).clearDeviceAssignmentForShopChange()
            }

            // 保存新绑定前先清除已绑定店铺。
            boundary.publish {
                // The bound shop is cleared before the provisional binding is saved, so the save
                // below starts from no bound shop.
                boundary.adopt(DeviceBindingStore.clearBoundShop(
                    appContext,
                    boundary.generation,
                    boundary::requireAssignmentUnchanged,
                ))
            }

            // The provisional binding has an empty type, no host and isLocal true, and it is saved
            // with allowShopChange so the new deptId is accepted.
            val provisioningBinding = remoteInfo.copy(
                type = "",
                bind = true,
                host = null,
                deptId = newDeptId,
                isLocal = true,
            )
            boundary.publish {
                boundary.adopt(DeviceBindingStore.save(
                    context = appContext,
                    info = provisioningBinding,
                    allowShopChange = true,
                    forceBindingGenerationAdvance = true,
                    expectedBindingGeneration = boundary.generation,
                    validateBeforeCommit = boundary::requireAssignmentUnchanged,
                ))
            }
            // 清空新店铺的订单上报队列。
            boundary.commit {
                // The new shop's queue is cleared after the provisional binding is saved, using
                // the generation adopted from that save.
                if (!OrderReportQueue.clearForDeviceUnbind(newDeptId)) {
                    throw IllegalStateException("fresh activation failed to clear current order report queue")
                }
            }
            ShopScopedDataManager.clearForFreshActivation(
                shopId = newDeptId,
                expectedGeneration = boundary.generation,
                validatePreparation = boundary::requireAssignmentUnchanged,
            )
            boundary.publish {
                // The final save only flips isLocal to false. The shop is already set, so
                // allowShopChange is not passed.
                boundary.adopt(DeviceBindingStore.save(
                    context = appContext,
                    info = provisioningBinding.copy(isLocal = false),
                    expectedBindingGeneration = boundary.generation,
                    validateBeforeCommit = boundary::requireAssignmentUnchanged,
                ))
            }
            boundary.commit {
                // Activation is marked true only after the final binding is saved.
                if (!CorePreferenceCache.saveCachedActivationStatusCommitted(appContext, true)) {
                    throw IllegalStateException("设备绑定信息保存失败")
                }
            }
            CoreLogger.i(
                TAG,
                "fresh activation prepared " +
                    "newDeptId=$newDeptId sn=${provisioningBinding.sn} " +
                    "syncConfigCleared=$syncConfigCleared",
            )
            // The returned token is captured inside the boundary, after every write has been
            // adopted.
            return boundary.commit { ShopDataScope.captureToken() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // If the boundary is no longer current, the exception from requireCurrent leaves this
            // catch block, so no rollback runs and the original error is not rethrown.
            boundary.requireCurrent()
            try {
                boundary.publish {
                    boundary.adopt(DeviceBindingStore.clearBoundShop(
                        appContext,
                        boundary.generation,
                        boundary::requireAssignmentUnchanged,
                    ))
                }
            } catch (cleanupError: CancellationException) {
                throw cleanupError
            } catch (cleanupError: Exception) {
                // A rollback failure is attached to the original error, and the activation cache
                // is still cleared below.
                error.addSuppressed(cleanupError)
                CoreLogger.e(
                    TAG,
                    "fresh activation rollback failed generation=${boundary.generation}",
                    cleanupError,
                )
            }
            // Clears the cached activation status rather than writing false.
            boundary.commit {
                CorePreferenceCache.clearCachedActivationStatus(appContext)
            }
            throw error
        }
    }

    /**
     * Runs on the IO dispatcher. Validates the binding, runs shop-change cleanup, clears the sync
     * assignment, saves the binding and keeps the cached activation status set to true.
     */
    suspend fun preparePendingDevicePurpose(
        context: Context,
        remoteInfo: DeviceRemoteInfo,
        expectedGeneration: Long,
    ): ShopDataScopeToken = withContext(Dispatchers.IO) {
        // The empty block only checks that expectedGeneration is still the active binding
        // generation.
        ShopDataScope.withActiveBindingGeneration(expectedGeneration) {}
        val appContext = context.applicationContext
        val actualSn = DeviceIdentifierUtils.getDeviceSn(appContext).trim()
        val remoteDeviceId = remoteInfo.id
        val remoteShopId = remoteInfo.deptId
        // The remote SN is compared without trimming, so a backend "ABC " fails against hardware
        // "ABC".
        if (
            remoteInfo.bind != true ||
            remoteInfo.isLocal ||
            remoteDeviceId == null ||
            remoteDeviceId <= 0L ||
            remoteShopId == null ||
            remoteShopId <= 0L ||
            actualSn.isBlank() ||
            remoteInfo.sn != actualSn
        ) {
            throw IllegalStateException("当前设备绑定身份不完整")
        }

        val transition = clearOldShopDataIfRebound(
            context = appContext,
            remoteInfo = remoteInfo,
            expectedGeneration = expectedGeneration,
        )
        // Uses the generation from the cleanup token when there is one; otherwise keeps
        // expectedGeneration.
        val stableGeneration = transition.token?.generation ?: expectedGeneration
        // When cleanup reported a change, clearOldShopDataIfRebound has already reset order sync
        // for the rebind.
        if (!transition.changed) {
            OrderSyncTaskService.resetForShopRebind(
                context = appContext,
                expectedGeneration = stableGeneration,
            )
        }
        ShopDataScope.withActiveBindingGeneration(stableGeneration) {
            if (!SyncLocalConfigStore(appContext).clearDeviceAssignmentForShopChange()) {
                throw IllegalStateException("设备绑定信息保存失败")
            }
        }
        // The shop may change only when cleanup reported a change, and the save must match the
        // cleanup token and the stable generation.
        val token = DeviceBindingStore.save(
            context = appContext,
            info = remoteInfo,
            allowShopChange = transition.changed,
            expectedShopToken = transition.token,
            expectedBindingGeneration = stableGeneration,
        )
        // Uses the non-committed save, and its result is not checked.
        ShopDataScope.withActiveBindingGeneration(token.generation) {
            // 本地激活缓存保持为已激活。
            CorePreferenceCache.saveCachedActivationStatus(appContext, true)
        }
        token
    }

    /**
     * Returns changed=false with the token captured at the start when the bind is unconfirmed, the
     * shop id is missing, or there is neither a rebind nor any pending cleanup. Otherwise it
     * invalidates the activation cache, saves the binding, resets order sync and clears every
     * pending shop.
     */
    suspend fun clearOldShopDataIfRebound(
        context: Context,
        remoteInfo: DeviceRemoteInfo,
        expectedGeneration: Long,
    ): DeviceShopBindingTransition {
        val boundary = DeviceDeactivationScope(expectedGeneration)
        // The token may be null, and it is returned unchanged on every early exit.
        val tokenBeforeRebind = boundary.commit {
            ShopDataScope.captureTokenOrNull()
        }
        if (remoteInfo.bind != true) {
            CoreLogger.w(
                TAG,
                "shop binding change ignored sn=${remoteInfo.sn} reason=unconfirmed_bind value=${remoteInfo.bind}",
            )
            return DeviceShopBindingTransition(
                changed = false,
                token = tokenBeforeRebind,
            )
        }
        val newDeptId = remoteInfo.deptId?.takeIf { it > 0 } ?: run {
            CoreLogger.i(TAG, "shop binding change ignored sn=${remoteInfo.sn} reason=missing_remote_shop_id")
            return DeviceShopBindingTransition(
                changed = false,
                token = tokenBeforeRebind,
            )
        }
        val appContext = context.applicationContext
        val oldBinding = boundary.commit {
            DeviceBindingStore.load(appContext)
        }
        // Falls back to the token's shop when no binding is stored.
        val oldDeptId = oldBinding?.deptId ?: tokenBeforeRebind?.shopId
        // Example: old 5 and new 7 gives true. An old value of null, as on a first binding, gives
        // false.
        val rebound = oldDeptId != null && oldDeptId != newDeptId
        // Shops left over from earlier cleanups that did not finish. These alone can force cleanup
        // even when the shop is unchanged.
        val pendingDeptIds = DeviceBindingStore.pendingRebindCleanupShops(
            appContext,
            boundary.generation,
        )
        if (!rebound && pendingDeptIds.isEmpty()) {
            boundary.requireCurrent()
            CoreLogger.i(TAG, "shop binding cleanup unnecessary oldDeptId=$oldDeptId newDeptId=$newDeptId")
            return DeviceShopBindingTransition(
                changed = false,
                token = tokenBeforeRebind,
            )
        }
        CoreLogger.i(
            TAG,
            "shop binding cleanup prepare oldDeptId=$oldDeptId newDeptId=$newDeptId pending=${pendingDeptIds}",
        )

        // Each check throws IllegalStateException when a write fails. On a rebind, the old shop's
        // sync state is cleared for unbind and the new shop's master state is cleared, before the
        // binding is published.
        boundary.commit {
            // 发布新绑定前先让本地激活缓存失效。
            check(CorePreferenceCache.saveCachedActivationStatusCommitted(appContext, false))
            if (rebound) {
                val syncLocalConfigStore = SyncLocalConfigStore(appContext)
                check(syncLocalConfigStore.clearForDeviceUnbind(requireNotNull(oldDeptId)))
                check(syncLocalConfigStore.clearMasterState(newDeptId))
            }
        }
        // Saved with an empty type and no host. On a rebind the generation is forced forward and
        // the old shop is passed as rebindCleanupFromShopId.
        val token = boundary.publish {
            DeviceBindingStore.save(
                context = appContext,
                info = remoteInfo.copy(type = "", host = null),
                allowShopChange = rebound,
                forceBindingGenerationAdvance = rebound,
                expectedBindingGeneration = boundary.generation,
                commitToDisk = true,
                rebindCleanupFromShopId = if (rebound) oldDeptId else null,
            )
        }
        boundary.adopt(token)
        OrderSyncTaskService.resetForShopRebind(appContext, token.generation)
        CoreDatabaseManager.awaitInitialized()
        boundary.requireCurrent()
        // The pending list is read again after the save and processed in ascending id order. Each
        // step clears that shop's data and then marks its cleanup complete under the current
        // generation.
        runIndependentSyncSteps(
            DeviceBindingStore.pendingRebindCleanupShops(appContext, boundary.generation)
            .sorted()
            .map { targetDeptId ->
                "shop:$targetDeptId" to {
                    boundary.requireCurrent()
                    ShopScopedDataManager.clearForShopRebind(
                        oldShopId = targetDeptId,
                        expectedGeneration = boundary.generation,
                    )
                    DeviceBindingStore.completeRebindCleanup(
                        appContext,
                        targetDeptId,
                        boundary.generation,
                    )
                }
            }
        ) { step, error ->
                CoreLogger.e(
                    TAG,
                    "shop binding cleanup failed step=$step targetShopId=$newDeptId generation=${boundary.generation}",
                    error,
                )
                // After each failure is logged, a stale boundary throws here. The log reports
                // newDeptId, not the shop that failed.
                boundary.requireCurrent()
            }
        boundary.requireCurrent()
        // changed is true even when only pending cleanups ran, and callers then pass
        // allowShopChange=true to their save.
        return DeviceShopBindingTransition(
            changed = true,
            token = token,
        )
    }

}
