/*
 * Loads the shop's devices for the settings device page and turns each runtime device record into
 * a display state. It also keeps the latest list cached under the shop id it was loaded for. A
 * load first hands a quick local snapshot to the caller on the main thread, then optionally
 * reloads with refreshed names for the final result. The change operations (master switch, unbind,
 * rename, type switch) drop the cached list after they succeed, so peekDevices returns null until
 * the next load. A ShopDataScope token captured at the start of loads and some changes ties their
 * results to the shop that was active when they began.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import android.content.Context
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.device.CoreCurrentDeviceTypeManager
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDeviceDirectory
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeBridge
import com.selvero.xyxpos.core.device.CoreDeviceRuntimeInfo
import com.selvero.xyxpos.core.device.CoreDeviceUnbindRequest
import com.selvero.xyxpos.core.device.CoreOfflineDeviceNotices
import com.selvero.xyxpos.core.device.canBecomeMaster
import com.selvero.xyxpos.core.device.resolveDeviceDisplayName
import com.selvero.xyxpos.core.network.CoreOperationException
import com.selvero.xyxpos.core.ui.device.CoreDevicePurposeOption
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Puts in-use devices first, then the current device, then hosts. sortedWith is stable, so devices
 * equal on all three keys keep their input order. Example: an online host sorts before an offline
 * current device, because inUse is compared before isCurrentDevice.
 */
internal fun List<SettingShopDeviceUiState>.sortedForDevicePage(): List<SettingShopDeviceUiState> {
    return sortedWith(
        compareByDescending<SettingShopDeviceUiState> { it.inUse }
            .thenByDescending { it.isCurrentDevice }
            .thenByDescending { it.isHost },
    )
}

/**
 * Trims both values, and a blank or null value on either side never counts as a match, so two
 * devices with missing SNs are not taken as the same device. Example: " A1 " matches "A1", but ""
 * does not match "".
 */
internal fun deviceSnMatchesExactly(first: String?, second: String?): Boolean {
    val normalizedFirst = first.orEmpty().trim()
    val normalizedSecond = second.orEmpty().trim()
    return normalizedFirst.isNotEmpty() && normalizedSecond.isNotEmpty() && normalizedFirst == normalizedSecond
}

/**
 * Holds at most one cached device list together with the shop id it belongs to. Both fields are
 * volatile, so a read on any thread sees the latest written value.
 */
object SettingShopDeviceRepository {
    @Volatile
    private var cachedShopId: Long? = null

    @Volatile
    private var cachedDevices: List<SettingShopDeviceUiState>? = null

    /**
     * Returns the cached list only while a shop is active and that shop is the one the list was
     * loaded for; otherwise it returns null.
     */
    fun peekDevices(): List<SettingShopDeviceUiState>? {
        val activeShopId = ShopDataScope.currentShopIdOrNull() ?: return null
        val cached = cachedDevices ?: return null
        return if (cachedShopId == activeShopId) cached else null
    }

    /**
     * Runs on the IO dispatcher. With refreshNames true the directory is loaded twice: the first
     * pass goes to onLocalDevices and the second, with name refresh, is returned. With false the
     * first snapshot is reused, so the callback and the return value carry the same devices. The
     * cache is written only inside withUnchanged for the captured token.
     */
    suspend fun loadDevices(
        context: Context,
        refreshNames: Boolean = true,
        onLocalDevices: suspend (List<SettingShopDeviceUiState>) -> Unit = {},
    ): List<SettingShopDeviceUiState> = withContext(Dispatchers.IO) {
        CoreOfflineDeviceNotices.clear()
        val dataScopeToken = ShopDataScope.captureToken()
        // The local SN is read once, so both passes mark the same device as current.
        val localSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
        // First pass without name refresh so the page can show devices right away.
        val localDeviceSnapshot = CoreDeviceDirectory.load(refreshNames = false)
        val localSnapshotState = localDeviceSnapshot.map { device ->
            buildDeviceUiState(
                context = context,
                device = device,
                localSn = localSn,
                localDeviceTypeCode = localDeviceSnapshot.firstOrNull { it.isLocal }?.deviceTypeCode,
            )
        }.sortedForDevicePage()
        // The token is checked on the main thread before the callback runs, so the caller only
        // receives a snapshot loaded under the shop scope captured above.
        withContext(Dispatchers.Main) {
            ShopDataScope.requireUnchanged(dataScopeToken)
            onLocalDevices(localSnapshotState)
        }
        val devices = if (refreshNames) {
            CoreDeviceDirectory.load(refreshNames = true)
        } else {
            localDeviceSnapshot
        }
        val state = devices.map { device ->
            buildDeviceUiState(
                context = context,
                device = device,
                localSn = localSn,
                localDeviceTypeCode = devices.firstOrNull { it.isLocal }?.deviceTypeCode,
            )
        }.sortedForDevicePage()
        // The cache key comes from the token rather than a fresh read, so it names the shop whose
        // devices were actually loaded.
        ShopDataScope.withUnchanged(dataScopeToken) {
            cachedShopId = dataScopeToken.shopId
            cachedDevices = state
        }
        state
    }

    /**
     * The token is captured before switching to IO, so validation, the switch and the cache clear
     * all use the scope active when the call was made. Peers are not refreshed first, so
     * validation uses the runtime list as it currently stands.
     */
    suspend fun setDeviceAsMaster(device: SettingShopDeviceUiState) {
        val dataScopeToken = ShopDataScope.captureToken()
        withContext(Dispatchers.IO) {
            val validatedDevice = requireOnlineRuntimeDevice(
                device = device,
                dataScopeToken = dataScopeToken,
                refreshPeers = false,
            )
            // A missing or non-positive device id makes requireNotNull throw
            // IllegalArgumentException before any switch is attempted.
            CoreCurrentDeviceTypeManager.switchMasterDevice(
                targetSn = validatedDevice.sn,
                targetDeviceId = requireNotNull(validatedDevice.deviceId?.takeIf { it > 0L }) {
                    "设备缺少后台 ID"
                },
                token = dataScopeToken,
            )
            ShopDataScope.withUnchanged(dataScopeToken) {
                cachedDevices = null
            }
        }
    }

    /**
     * A device already pending unbind returns without sending any request. Otherwise a current
     * shop and a non-blank SN are required, and a non-positive device id is sent as null. An
     * unsuccessful result throws IllegalStateException with the bridge message, or a default text
     * when that message is blank. The cache is cleared only after success.
     */
    suspend fun unbindDevice(device: SettingShopDeviceUiState) {
        withContext(Dispatchers.IO) {
            if (device.unbindPending) {
                return@withContext
            }

            val shopId = ShopDataScope.requireCurrentShopId()
            val sn = device.sn.ifBlank { error("解绑设备缺少 SN") }
            val result = CoreDeviceRuntimeBridge.unbindDevice(
                CoreDeviceUnbindRequest(
                    shopId = shopId,
                    deviceId = device.deviceId?.takeIf { it > 0L },
                    sn = sn,
                ),
            )
            if (!result.success) {
                error(result.message.ifBlank { "解绑设备失败" })
            }
            cachedDevices = null
        }
    }

    /**
     * Builds the current device's state from the live local device JSON. It returns the cached
     * current-device entry, or null, when the JSON fails to parse or is null, when its type is not
     * a known backend type, or when its host flag is missing.
     */
    fun currentDeviceSnapshot(context: Context): SettingShopDeviceUiState? {
        val cachedCurrentDevice = peekDevices()?.firstOrNull { it.isCurrentDevice }

        // Prefer the live local device info; fall back to the cached entry when it is unusable.
        val raw = OrderSyncBridge.currentLocalDeviceInfoJson()
        // Cancellation is rethrown; any other parse failure is treated as unusable data.
        val json = try {
            JSON.parseObject(raw)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        } ?: return cachedCurrentDevice
        val typeCode = json.getString("type")
            ?.toKnownBackendDeviceTypeCode()
            ?.takeIf { it.isNotBlank() }
            ?: return cachedCurrentDevice
        // A blank runtime SN falls back to the cached device SN, but only for the displayed text.
        val runtimeSn = json.getString("sn").orEmpty().trim().ifBlank {
            DeviceIdentifierUtils.cachedDeviceSn()
        }
        // The state's sn field takes OrderSyncBridge's local SN, not runtimeSn, so the shown SN
        // and the stored one can differ.
        val localSn = OrderSyncBridge.currentLocalSn()
        val runtimeName = json.getString("name").orEmpty().trim()
        val isHost = json.getBoolean("host") ?: return cachedCurrentDevice
        // The entry is always marked in use and current, with IP shown as "--". Set-master is
        // offered only when the type is cashier and the device is not already host.
        return SettingShopDeviceUiState(
            name = resolveDeviceDisplayName(
                context = context,
                configuredName = runtimeName,
                isLocal = true,
            ),
            snText = runtimeSn.ifBlank {
                context.getString(R.string.setting_device_identity_unavailable)
            },
            ipText = "--",
            usageText = context.getString(R.string.setting_online),
            inUse = true,
            deviceTypeText = typeCode.toDeviceTypeText(context),
            roleText = if (isHost) {
                context.getString(com.selvero.xyxpos.corebase.R.string.core_base_primary)
            } else {
                context.getString(R.string.setting_slave_machine)
            },
            deviceId = json.getLong("id"),
            sn = localSn,
            deviceTypeCode = typeCode,
            isHost = isHost,
            isCurrentDevice = true,
            canSetMaster = typeCode == BackendDeviceType.CASHIER.value,
            showSetMaster = !isHost && typeCode == BackendDeviceType.CASHIER.value,
        )
    }

    suspend fun updateCurrentDeviceName(displayName: String) {
        withContext(Dispatchers.IO) {
            val dataScopeToken = ShopDataScope.captureToken()
            val localSn = DeviceIdentifierUtils.cachedDeviceSn().trim()
            val localName = displayName.trim()
            // A blank SN throws IllegalStateException, and a blank trimmed name then throws
            // IllegalArgumentException, so nothing is saved.
            if (localSn.isBlank()) error("设备 SN 不能为空")
            require(localName.isNotBlank()) { "设备名称不能为空" }
            // The rename counts as failed unless the result reports isAllSuccess.
            if (!OrderSyncBridge.updateLocalDeviceDisplayName(localSn, dataScopeToken, localName).isAllSuccess) {
                error("设备名称保存失败")
            }
            cachedDevices = null
        }
    }

    /**
     * Checks run in order: non-blank SN, current device, known current type, a target different
     * from it, and not host. The host case throws CoreOperationException with a resource message,
     * while the others throw IllegalStateException. The shop token is captured and the switch
     * requested only after every check passes.
     */
    suspend fun switchDeviceType(
        device: SettingShopDeviceUiState,
        targetOption: CoreDevicePurposeOption,
    ) {
        withContext(Dispatchers.IO) {
            if (device.sn.isBlank()) {
                error("设备 SN 不能为空")
            }
            if (!device.isCurrentDevice) {
                error("只能在当前设备上切换设备类型")
            }

            // An unrecognized stored type code fails here rather than being compared with the
            // target.
            val currentCode = device.deviceTypeCode.toKnownBackendDeviceTypeCode()
                ?: error("当前设备类型无效")
            val targetCode = targetOption.backendCode
            if (currentCode == targetCode) {
                error("请选择其他设备类型")
            }
            if (device.isHost) {
                throw CoreOperationException(
                    messageText = CoreText.resource(R.string.setting_device_type_master_switch_blocked),
                )
            }

            val dataScopeToken = ShopDataScope.captureToken()
            CoreCurrentDeviceTypeManager.switchDeviceType(
                expectedSn = device.sn,
                expectedCurrentTypeCode = currentCode,
                targetTypeCode = targetCode,
                expectedShopToken = dataScopeToken,
            )
            cachedDevices = null
        }
    }

    /**
     * A device is current when it is flagged local or its SN exactly matches the local SN. It is
     * online (in use) when it is not pending unbind and is either reported online or current.
     * Example: a local device reported offline with no pending unbind still shows online. Any
     * device pending unbind shows the pending text and is not in use.
     */
    private fun buildDeviceUiState(
        context: Context,
        device: CoreDeviceRuntimeInfo,
        localSn: String,
        localDeviceTypeCode: String?,
    ): SettingShopDeviceUiState {
        val runtimeSn = device.sn
        val isCurrentDevice = device.isLocal ||
            runtimeSn.isNotBlank() &&
            deviceSnMatchesExactly(runtimeSn, localSn)
        val isOnline = !device.unbindPending && (device.isOnline || isCurrentDevice)
        // Type codes that fromValue does not recognize are stored as an empty string.
        val deviceTypeCode = device.deviceTypeCode.toKnownBackendDeviceTypeCode().orEmpty()
        // isHost is nullable, and only true counts as master.
        val isMaster = device.isHost == true
        // Set-master is shown only when the local device type allows choosing a master target,
        // this device is not master, and it can become master.
        return SettingShopDeviceUiState(
            name = resolveDeviceDisplayName(
                context = context,
                configuredName = device.displayName,
                isLocal = isCurrentDevice,
            ),
            snText = runtimeSn.ifBlank {
                context.getString(R.string.setting_device_identity_unavailable)
            },
            ipText = device.ipText.ifBlank { "--" },
            usageText = context.getString(
                when {
                    device.unbindPending -> R.string.setting_device_unbind_pending
                    isOnline -> R.string.setting_online
                    else -> R.string.setting_offline
                },
            ),
            inUse = isOnline,
            deviceTypeText = deviceTypeCode.toDeviceTypeText(context),
            roleText = toRoleText(device.isHost, context),
            deviceId = device.deviceId,
            sn = runtimeSn,
            deviceTypeCode = deviceTypeCode,
            isHost = isMaster,
            isCurrentDevice = isCurrentDevice,
            canSetMaster = device.canBecomeMaster(),
            showSetMaster = canSelectMasterTarget(localDeviceTypeCode) &&
                !isMaster &&
                device.canBecomeMaster(),
            unbindPending = device.unbindPending,
            appVersion = device.appVersion,
        )
    }

    /**
     * Re-checks a device against the runtime list of the captured scope before a master switch.
     * Checks run in order: the SN is found (a blank SN never matches), the local type allows
     * picking a master target, the device is online or current with a non-blank SN, and it can
     * become master. Each failure throws CoreOperationException with its own message resource. The
     * runtime record is returned, so the caller uses its SN and id instead of the UI state's.
     */
    private suspend fun requireOnlineRuntimeDevice(
        device: SettingShopDeviceUiState,
        dataScopeToken: ShopDataScopeToken,
        refreshPeers: Boolean = true,
    ): CoreDeviceRuntimeInfo {
        if (refreshPeers) {
            try {
                OrderSyncBridge.refreshSyncPeers()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failed peer refresh still lets the runtime list below be checked.
            }
        }
        val targetSn = device.sn
        val runtimeDevices = CoreDeviceRuntimeBridge.loadRuntimeDevices(dataScopeToken)
        val runtimeDevice = runtimeDevices.firstOrNull {
            targetSn.isNotBlank() &&
                it.sn == targetSn
        } ?: throw CoreOperationException(
            messageText = CoreText.resource(R.string.setting_ui_offline_devices_cannot_be_primary),
        )
        // The current-device test uses the cached device SN, so a current device reported offline
        // still passes the online check below.
        val isCurrentDevice = runtimeDevice.isLocal ||
            deviceSnMatchesExactly(runtimeDevice.sn, DeviceIdentifierUtils.cachedDeviceSn())
        val localDeviceTypeCode = runtimeDevices.firstOrNull { it.isLocal }?.deviceTypeCode
        if (!canSelectMasterTarget(localDeviceTypeCode)) {
            throw CoreOperationException(
                messageText = CoreText.resource(R.string.setting_device_type_switch_failed),
            )
        }
        if (!(runtimeDevice.isOnline || isCurrentDevice) || runtimeDevice.sn.isBlank()) {
            throw CoreOperationException(
                messageText = CoreText.resource(R.string.setting_ui_offline_devices_cannot_be_primary),
            )
        }
        if (!runtimeDevice.canBecomeMaster()) {
            throw CoreOperationException(
                messageText = CoreText.resource(CoreR.string.core_master_switch_validation_failed),
            )
        }
        return runtimeDevice
    }

    /**
     * Maps a backend type code to its label, and codes that fromValue does not recognize show the
     * unassigned text. SERVER is labelled with the waiter string.
     */
    private fun String.toDeviceTypeText(context: Context): String {
        return when (BackendDeviceType.fromValue(this)) {
            null -> context.getString(CoreR.string.core_common_unassigned_2)
            BackendDeviceType.SERVER -> context.getString(R.string.setting_device_type_waiter)
            BackendDeviceType.CASHIER -> context.getString(R.string.setting_device_type_cashier)
            BackendDeviceType.KDS -> context.getString(R.string.setting_device_type_kds)
            BackendDeviceType.AD -> context.getString(R.string.setting_device_type_ad)
            BackendDeviceType.SELF_SERVICE -> context.getString(R.string.setting_device_type_self_service)
            BackendDeviceType.DINING_QUEUE -> context.getString(CoreR.string.device_purpose_dining_queue)
        }
    }

    /**
     * Normalizes a code to the enum's own value, or returns null when fromValue does not recognize
     * it.
     */
    private fun String.toKnownBackendDeviceTypeCode(): String? {
        return BackendDeviceType.fromValue(this)?.value
    }

    /**
     * Null and false both give the slave-machine text.
     */
    private fun toRoleText(isHost: Boolean?, context: Context): String {
        return if (isHost == true) {
            context.getString(com.selvero.xyxpos.corebase.R.string.core_base_primary)
        } else {
            context.getString(R.string.setting_slave_machine)
        }
    }
}
