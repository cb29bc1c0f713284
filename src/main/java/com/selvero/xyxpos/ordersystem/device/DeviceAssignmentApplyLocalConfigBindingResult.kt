/*
 * Runs one device-purpose assignment for a local config. It first verifies and submits the binding
 * for this device's SN under the current shop. It then persists a copy of that binding locally and
 * returns the copy together with the token produced by the commit. Each phase is timed with
 * elapsed-realtime stamps and logged as PageTrace perf events.
 */
package com.selvero.xyxpos.ordersystem.device

import android.os.SystemClock

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.model.SyncLocalDeviceConfig

import kotlinx.coroutines.CoroutineScope

internal class DeviceAssignmentApplyLocalConfigBindingResult(
    private val backendSn: String,
    private val config: SyncLocalDeviceConfig,
    private val activity: DeviceAssignmentActivity,
    private val autoDispatchAfterApply: Boolean
) : suspend (CoroutineScope) -> Pair<DeviceRemoteInfo, ShopDataScopeToken> {
    override suspend fun invoke(scope: CoroutineScope): Pair<DeviceRemoteInfo, ShopDataScopeToken> {
        // A blank SN stops the flow before any token is captured or any remote call is made;
        // error() throws IllegalStateException with this message.
        if (backendSn.isBlank()) {
            error("本机硬件 SN 为空")
        }
        // The token is captured once here. Its shopId drives the submit, and the same token is
        // handed to the record and commit steps and checked after the remote step.
        val shopToken = ShopDataScope.captureToken()
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf("PageTrace", "activation_assign_verify_start type=${config.deviceType}")
        // Besides the shop id and SN, this receives a loader and a submit step. The loader reads
        // DeviceBindingStore and throws DeviceAuthoritativeUnboundException when nothing is
        // stored. The submit step records the assignment with shopToken and config.
        val verifiedRemoteInfo = submitDevicePurposeAssignment(
            shopToken.shopId,
            backendSn,
            DeviceAssignmentApplyLocalConfigVerifiedBinding(activity),
            DeviceAssignmentApplyLocalConfigVerifiedBindingSubmit(
                activity = activity,
                shopToken = shopToken,
                config = config
            )
        )
        // Called after the remote step and before local persistence, against the token captured at
        // the start.
        ShopDataScope.requireUnchanged(shopToken)
        // Cost is the difference of two elapsedRealtime stamps: a start of 1000 and an end of 1350
        // logs cost=350ms. The clock is monotonic, so wall-clock changes do not skew it.
        CoreLogger.perf(
            "PageTrace",
            "activation_assign_verify_end result=success cost=${SystemClock.elapsedRealtime() - startedAt}ms"
        )
        // Same binding, with the trailing boolean flag reset to false
        val persistedRemoteInfo = verifiedRemoteInfo.copy(
            verifiedRemoteInfo.component1(),
            verifiedRemoteInfo.component2(),
            verifiedRemoteInfo.component3(),
            verifiedRemoteInfo.component4(),
            verifiedRemoteInfo.component5(),
            verifiedRemoteInfo.component6(),
            verifiedRemoteInfo.component7(),
            verifiedRemoteInfo.component8(),
            verifiedRemoteInfo.component9(),
            verifiedRemoteInfo.component10(),
            verifiedRemoteInfo.component11(),
            verifiedRemoteInfo.component12(),
            verifiedRemoteInfo.component13(),
            verifiedRemoteInfo.component14(),
            verifiedRemoteInfo.component15(),
            verifiedRemoteInfo.component16(),
            false
        )
        // A fresh stamp so the persist cost excludes the verify phase.
        val persistStartedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            "PageTrace",
            "activation_local_persist_start"
        )
        // autoDispatchAfterApply is passed through unchanged, and the token returned here is what
        // the caller receives instead of shopToken.
        val committedScopeToken = commitDevicePurposeAssignment(
            activity,
            persistedRemoteInfo,
            config,
            shopToken,
            autoDispatchAfterApply
        )
        CoreLogger.perf(
            "PageTrace",
            "activation_local_persist_end result=success cost=${SystemClock.elapsedRealtime() - persistStartedAt}ms"
        )
        return persistedRemoteInfo to committedScopeToken
    }
}
