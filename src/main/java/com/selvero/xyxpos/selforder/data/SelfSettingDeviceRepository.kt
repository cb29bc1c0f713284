/*
 * Builds the self-order settings view of this device from the stored device binding, the runtime
 * device record and the device SN, all read under one captured shop data scope token. snapshot
 * moves the work to the IO dispatcher and calls readSnapshot. readSnapshot returns fallback
 * whenever the scope or the SN changes while it is reading. A trusted result is kept in a volatile
 * field, and fallback returns it again while the token and SN still match. updateDeviceName
 * validates its input, delegates to OrderSyncBridge and throws unless every part of the result
 * succeeded.
 */
package com.selvero.xyxpos.selforder.data

import android.content.Context
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.resolveDeviceDisplayName
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SelfSettingDeviceRepository {
    // Last state with a trusted binding identity; fallback reuses it while shop scope and SN still match.
    @Volatile
    private var lastTrustedSnapshot: SelfSettingDeviceUiState? = null

    /**
     * Reuses the cached trusted state only if a token could be captured, it equals the stored
     * token, and the cached SN is non-blank and equal to the stored SN. Otherwise it returns an
     * untrusted placeholder with SN "--", not-configured texts and unknown online status.
     */
    fun fallback(context: Context): SelfSettingDeviceUiState {
        val confirmedSerialNumber = DeviceIdentifierUtils.cachedDeviceSn().trim()
        val scopeToken = runCatching { ShopDataScope.captureToken() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        val matchingTrustedSnapshot = lastTrustedSnapshot
            ?.takeIf {
                scopeToken != null &&
                    it.bindingScopeToken == scopeToken &&
                    confirmedSerialNumber.isNotBlank() &&
                    it.serialNumber == confirmedSerialNumber
            }
        matchingTrustedSnapshot?.let { return it }
        return SelfSettingDeviceUiState(
            displayName = resolveDeviceDisplayName(
                context = context,
                configuredName = null,
                isLocal = true
            ),
            serialNumber = confirmedSerialNumber.ifBlank { "--" },
            deviceTypeCode = "",
            deviceTypeText = context.getString(R.string.core_common_not_configured),
            roleText = context.getString(R.string.core_common_not_configured),
            online = null,
            isHost = false,
            bindingIdentityTrusted = false
        )
    }

    suspend fun snapshot(context: Context): SelfSettingDeviceUiState = withContext(Dispatchers.IO) {
        readSnapshot(context)
    }

    /**
     * The order matters: capture the token, read the binding, SN and runtime record, check that
     * the scope is unchanged and the SN is stable, then resolve and build the state.
     */
    private fun readSnapshot(context: Context): SelfSettingDeviceUiState {
        val capturedShopToken = runCatching { ShopDataScope.captureToken() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?: return fallback(context)
        val currentShopId = capturedShopToken.shopId

        val binding = runCatching { CoreDeviceRuntimeBridge.loadLocalDeviceBinding() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        val currentDeviceSn = DeviceIdentifierUtils.getDeviceSn(context).trim()
        val runtime = runCatching { CoreDeviceRuntimeBridge.peekLocalRuntimeDevice() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
            ?.takeIf {
                it.matchesCurrentDevice(
                    currentShopId = currentShopId,
                    currentBindingGeneration = capturedShopToken.generation,
                    confirmedSerialNumber = currentDeviceSn
                )
            }
        // Rechecking the token after the reads discards data that may have been read across a shop
        // switch.
        val snapshotScopeUnchanged = runCatching {
            ShopDataScope.requireUnchanged(capturedShopToken)
        }.onFailure { if (it is CancellationException) throw it }.isSuccess
        if (!snapshotScopeUnchanged) {
            return fallback(context)
        }
        // The SN is read a second time; if it changed during the reads, the binding and runtime
        // checks used a stale SN.
        if (DeviceIdentifierUtils.getDeviceSn(context).trim() != currentDeviceSn) {
            return fallback(context)
        }
        // Shop ids of zero or below are passed as null, runtime trust depends only on whether a
        // matching runtime record survived, and the host flag is passed only when the runtime
        // reports its role as ready.
        val snapshot = resolveSelfSettingDeviceSnapshot(
            rawDisplayName = binding?.displayName,
            rawDeviceId = binding?.deviceId,
            rawSerialNumber = binding?.sn,
            cachedSerialNumber = currentDeviceSn,
            localAssignedDeviceType = binding?.localDeviceTypeCode,
            rawBound = binding?.bound,
            rawIsLocallyPending = binding?.isLocallyPending,
            rawShopId = binding?.shopId?.takeIf { it > 0L },
            currentShopId = currentShopId,
            runtimeIdentityTrusted = runtime != null,
            runtimeDisplayName = runtime?.displayName,
            runtimeDeviceType = runtime?.deviceTypeCode,
            runtimeOnline = runtime?.isOnline,
            runtimeHost = runtime?.takeIf { it.roleReady }?.isHost
        )
        val state = SelfSettingDeviceUiState(
            displayName = resolveDeviceDisplayName(
                context = context,
                configuredName = snapshot.displayName,
                isLocal = true
            ),
            serialNumber = snapshot.serialNumber,
            deviceTypeCode = snapshot.deviceType?.value ?: "",
            deviceTypeText = snapshot.deviceType?.let { context.getString(it.titleResId()) }
                ?: context.getString(R.string.core_common_not_configured),
            roleText = when (snapshot.isHost) {
                true -> context.getString(com.selvero.xyxpos.corebase.R.string.core_base_primary)
                false -> context.getString(com.selvero.xyxpos.selforder.R.string.self_secondary_device)
                null -> context.getString(R.string.core_common_not_configured)
            },
            online = snapshot.online,
            isHost = snapshot.isHost == true,
            bindingIdentityTrusted = snapshot.bindingIdentityTrusted,
            bindingScopeToken = capturedShopToken.takeIf { snapshot.bindingIdentityTrusted }
        )
        // Untrusted results never overwrite the cache, so one failed read does not discard a
        // previously trusted state.
        if (state.bindingIdentityTrusted) {
            lastTrustedSnapshot = state
        }
        return state
    }

    /**
     * Callers pass the SN and token they showed to the user, so the name is written only for that
     * device and shop scope.
     */
    suspend fun updateDeviceName(
        expectedDeviceSn: String,
        expectedShopToken: ShopDataScopeToken,
        name: String
    ) = withContext(Dispatchers.IO) {
        val safeDeviceSn = expectedDeviceSn.trim()
        val safeName = name.trim()
        // Blank input fails with IllegalArgumentException before any write; a partial save fails
        // below with IllegalStateException.
        require(safeDeviceSn.isNotBlank()) { "设备 SN 不能为空" }
        require(safeName.isNotBlank()) { "设备名称不能为空" }
        val scopedResult = OrderSyncBridge.updateLocalDeviceDisplayName(
            expectedDeviceSn = safeDeviceSn,
            expectedShopToken = expectedShopToken,
            displayName = safeName
        )
        check(scopedResult.isAllSuccess) { "设备名称保存失败" }
    }

    /**
     * The when expression is exhaustive, so adding a BackendDeviceType value will not compile
     * until it has a title here.
     */
    private fun BackendDeviceType.titleResId(): Int {
        return when (this) {
            BackendDeviceType.CASHIER -> R.string.device_purpose_pos
            BackendDeviceType.KDS -> R.string.device_purpose_kds
            BackendDeviceType.SERVER -> R.string.device_purpose_waiter
            BackendDeviceType.SELF_SERVICE -> R.string.device_purpose_kiosk
            BackendDeviceType.AD -> R.string.core_common_digital_signage
            BackendDeviceType.DINING_QUEUE -> R.string.device_purpose_dining_queue
        }
    }

    /**
     * All conditions must hold. For example, shop 0, or runtime SN "A1 " against confirmed "A1"
     * with equal shop and generation: the first fails because the id is not positive, the second
     * passes because the runtime SN is trimmed.
     */
    private fun CoreLocalDeviceRuntimeInfo.matchesCurrentDevice(
        currentShopId: Long?,
        currentBindingGeneration: Long,
        confirmedSerialNumber: String
    ): Boolean {
        val runtimeDeviceSn = sn.trim()
        return currentShopId != null &&
            currentShopId > 0L &&
            shopId == currentShopId &&
            bindingGeneration == currentBindingGeneration &&
            confirmedSerialNumber.isNotBlank() &&
            runtimeDeviceSn.isNotBlank() &&
            runtimeDeviceSn == confirmedSerialNumber
    }
}
