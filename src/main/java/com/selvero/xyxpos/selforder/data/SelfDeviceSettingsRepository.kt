/*
 * Builds the self-order device settings list of devices in the current shop. loadDevices captures
 * a shop scope token, then on the IO dispatcher refreshes sync peers, loads runtime devices for
 * that token and maps each non-local node to a UI row. The local device is then appended from
 * SelfSettingDeviceRepository's snapshot. The scope token is rechecked after both loads before the
 * list is sorted.
 */
package com.selvero.xyxpos.selforder.data

import android.content.Context
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreLocalDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.resolveDeviceDisplayName
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState
import com.selvero.xyxpos.selforder.bean.SelfStoreDeviceUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

object SelfDeviceSettingsRepository {

    private const val TAG = "SelfDeviceSettings"

    suspend fun loadDevices(context: Context): List<SelfStoreDeviceUiState> {
        // Captured before switching dispatchers; requireUnchanged is checked against this token
        // after each load so results from a shop switch mid-load are not returned.
        val scopeToken = ShopDataScope.captureToken()
        val shopId = scopeToken.shopId
        return withContext(Dispatchers.IO) {
            // A failed peer refresh is only logged and the list still loads from existing runtime
            // data; cancellation is rethrown so coroutine cancellation still propagates.
            runCatching { OrderSyncBridge.refreshSyncPeers() }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    CoreLogger.w(TAG, "自助机刷新同店设备发现失败: ${error.message}")
                }
            val localDeviceSn = DeviceIdentifierUtils.getDeviceSn(context).trim()
            // The local runtime is kept only when it matches this shop, this binding generation
            // and the trimmed device serial number; a blank serial on either side discards it.
            val localRuntime = CoreDeviceRuntimeBridge.peekLocalRuntimeDevice().let { runtime ->
                runtime?.takeIf {
                    it.shopId == shopId &&
                        it.bindingGeneration == scopeToken.generation &&
                        localDeviceSn.isNotBlank() &&
                        it.sn.isNotBlank() &&
                        it.sn.trim() == localDeviceSn
                }
            }
            val runtimeDevices = CoreDeviceRuntimeBridge.loadRuntimeDevices(scopeToken)
            ShopDataScope.requireUnchanged(scopeToken)
            // The local device is skipped here; it is added from its own snapshot below.
            val storeDevices = runtimeDevices.mapNotNull { runtime ->
                if (runtime.isLocal ||
                    (localDeviceSn.isNotBlank() && runtime.sn.trim() == localDeviceSn) ||
                    (localRuntime != null && localRuntime.sn.isNotBlank() &&
                        (runtime.sn == localRuntime.sn || runtime.sn.trim() == localRuntime.sn.trim()))
                ) {
                    null
                } else {
                    // Passing an empty serial and a null runtime makes isCurrent false, so each
                    // remote node keeps its own type, name, role and online state.
                    runtime.toUiStateOrNull(context = context, localDeviceSn = "", localRuntime = null)
                }
            }.toMutableList()
            val localSnapshot = SelfSettingDeviceRepository.snapshot(context)
            storeDevices += localSnapshot.toStoreDeviceUiState()
            ShopDataScope.requireUnchanged(scopeToken)
            // Online ranks 2, offline 1 and unknown 0. For example, an online remote device sorts
            // above an offline current one. Ties go to the current device, then hosts, then name
            // ascending.
            storeDevices.sortedWith(
                compareByDescending<SelfStoreDeviceUiState> {
                    when (it.online) {
                        true -> 2
                        false -> 1
                        null -> 0
                    }
                }
                    .thenByDescending { it.isCurrentDevice }
                    .thenByDescending { it.isHost }
                    .thenBy { it.name }
            )
        }
    }

    private fun CoreDeviceRuntimeInfo.toUiStateOrNull(
        context: Context,
        localDeviceSn: String,
        localRuntime: CoreLocalDeviceRuntimeInfo?
    ): SelfStoreDeviceUiState? {
        val stableSn = sn.trim()
        // Nodes without a trimmed serial are dropped, so every row has a non-blank serialNumber.
        if (stableSn.isBlank()) {
            CoreLogger.w(TAG, "自助机设备列表已丢弃缺少稳定标识的运行节点")
            return null
        }
        // Either the local runtime's serial or the passed device serial can mark the node as the
        // current device.
        val isCurrent = (localRuntime?.sn?.isNotBlank() == true && localRuntime.sn == stableSn) ||
            (localDeviceSn.isNotBlank() && stableSn == localDeviceSn)
        // For the current device, the local runtime's type code and custom name win; a blank
        // custom name falls back to the node's displayName.
        val typeCode = localRuntime
            ?.deviceTypeCode
            ?.takeIf { isCurrent }
            ?: deviceTypeCode
        val customName = localRuntime
            ?.displayName
            ?.takeIf { isCurrent }
            .orEmpty()
        val baseName = customName.ifBlank { displayName }
        // For the current device, the role is known only once the local runtime reports roleReady.
        // Otherwise isPrimary is null and shows the not-configured label with isHost false.
        val isPrimary = if (isCurrent) {
            localRuntime?.takeIf { it.roleReady }?.isHost
        } else {
            isHost
        }
        return SelfStoreDeviceUiState(
            name = resolveDeviceDisplayName(
                context = context,
                configuredName = baseName,
                isLocal = isCurrent
            ),
            serialNumber = stableSn,
            deviceTypeText = context.getString(deviceTypeTitleResId(typeCode)),
            roleText = context.getString(
                when (isPrimary) {
                    true -> R.string.core_base_primary
                    false -> com.selvero.xyxpos.selforder.R.string.self_secondary_device
                    null -> com.selvero.xyxpos.core.R.string.core_common_not_configured
                }
            ),
            online = if (isCurrent) localRuntime?.isOnline else isOnline,
            isCurrentDevice = isCurrent,
            isHost = isPrimary == true
        )
    }

    /**
     * The snapshot row is always flagged as the current device, whatever the snapshot's other
     * fields say.
     */
    private fun SelfSettingDeviceUiState.toStoreDeviceUiState(): SelfStoreDeviceUiState {
        return SelfStoreDeviceUiState(
            name = displayName,
            serialNumber = serialNumber,
            deviceTypeText = deviceTypeText,
            roleText = roleText,
            online = online,
            isCurrentDevice = true,
            isHost = isHost
        )
    }

    /**
     * A null result from fromValue, including for a null code, maps to the unassigned label.
     */
    private fun deviceTypeTitleResId(deviceTypeCode: String?): Int {
        return when (BackendDeviceType.fromValue(deviceTypeCode)) {
            BackendDeviceType.CASHIER -> com.selvero.xyxpos.core.R.string.device_purpose_pos
            BackendDeviceType.KDS -> com.selvero.xyxpos.core.R.string.device_purpose_kds
            BackendDeviceType.SERVER -> com.selvero.xyxpos.core.R.string.device_purpose_waiter
            BackendDeviceType.SELF_SERVICE -> com.selvero.xyxpos.core.R.string.device_purpose_kiosk
            BackendDeviceType.AD -> com.selvero.xyxpos.core.R.string.core_common_digital_signage
            BackendDeviceType.DINING_QUEUE -> com.selvero.xyxpos.core.R.string.device_purpose_dining_queue
            null -> com.selvero.xyxpos.core.R.string.core_common_unassigned_2
        }
    }
}
