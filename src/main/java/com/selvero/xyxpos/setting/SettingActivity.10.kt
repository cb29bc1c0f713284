package com.selvero.xyxpos.setting

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.order.OrderApproveQueueManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.card.AppCardBackgroundStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.setting.bean.SettingDeviceTypeSwitchResult
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingShopDevicePageUiState
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException

class SettingActivity : BasePosActivity() {
    private var shopDeviceLoadJob: Job? = null

    private fun loadShopDevicePage(
        showLoading: Boolean = true,
        refreshNames: Boolean = false
    ) {
        // A load already in progress makes this call a no-op, so its showLoading and refreshNames
        // are dropped rather than queued. A caller that needs fresh names must wait for the
        // running job to finish.
        if (shopDeviceLoadJob?.isActive == true) {
            CoreLogger.perf(
                "RefreshTrace",
                "setting_device_page skip reason=running showLoading=$showLoading"
            )
            return
        }
        val startedAt = SystemClock.elapsedRealtime()
        CoreLogger.perf(
            "RefreshTrace",
            "setting_device_page start showLoading=$showLoading current=${shopDevicePageUiState.devices.size}"
        )
        if (showLoading) {
            shopDevicePageUiState = SettingShopDevicePageUiState(
                loading = true,
                devices = shopDevicePageUiState.devices
            )
        }
        shopDeviceLoadJob = lifecycleScope.launchIsolated {
            runCatching {
                SettingShopDeviceRepository.loadDevices(this@SettingActivity, refreshNames) { devices ->
                    // Publishes intermediate device lists while the load is still running.
                    CoreLogger.perf(
                        "RefreshTrace",
                        "setting_device_page partial devices=${devices.size} " +
                            "cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                    // Partial results replace only the list. The loading flag and any error
                    // message stay as they were until the final result arrives.
                    shopDevicePageUiState = shopDevicePageUiState.copy(devices = devices)
                }
            }.onSuccess { devices ->
                CoreLogger.perf(
                    "RefreshTrace",
                    "setting_device_page finish result=success devices=${devices.size} " +
                        "cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
                // On success the state is rebuilt from the final list alone, so the earlier
                // loading flag and error give way to the constructor defaults.
                shopDevicePageUiState = SettingShopDevicePageUiState(
                    devices = devices
                )
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    throw throwable
                }
                CoreLogger.perf(
                    "RefreshTrace",
                    "setting_device_page finish result=error cost=" +
                        "${SystemClock.elapsedRealtime() - startedAt}ms"
                )
                // When the policy flags the current shop id, which may be null, the store-binding
                // text replaces the request's own error text.
                val errorMessage = if (
                    SettingShopDeviceLoadErrorPolicy.requiresStoreBindingMessage(ShopDataScope.currentShopIdOrNull())
                ) {
                    getString(R.string.setting_device_store_binding_required)
                } else {
                    throwable.requestFailureTextOrNull()?.let { resolve(it, this@SettingActivity) }
                        ?: getString(R.string.setting_device_list_loading_failed)
                }
                shopDevicePageUiState = shopDevicePageUiState.copy(
                    loading = false,
                    errorMessage = errorMessage
                )
            }
            shopDeviceLoadJob = null
        }
    }

    fun setShopDeviceAsMaster(device: SettingShopDeviceUiState) {
        // Ignored while the page is loading, because the list the device came from may be about to
        // change.
        if (shopDevicePageUiState.loading) return
        shopDeviceMasterSwitchTarget = device
    }

    fun requestShopDeviceDelete(device: SettingShopDeviceUiState) {
        if (shopDevicePageUiState.loading || device.unbindPending) return
        shopDeviceDeleteTarget = device
    }

    private fun deleteShopDevice(device: SettingShopDeviceUiState) {
        // This is checked again here because the loading or unbind state may have changed since
        // the delete was requested.
        if (shopDevicePageUiState.loading || device.unbindPending) {
            return
        }
        // Setting loading blocks master switch and delete requests until the unbind settles.
        shopDevicePageUiState = shopDevicePageUiState.copy(loading = true, errorMessage = null)
        lifecycleScope.launchIsolated {
            val result = runCatching {
                SettingShopDeviceRepository.unbindDevice(device)
            }.onFailure { throwable ->
                if (throwable is CancellationException) {
                    // Clears loading before rethrowing, so a cancelled unbind does not leave the
                    // page stuck in loading.
                    shopDevicePageUiState = shopDevicePageUiState.copy(loading = false)
                    throw throwable
                }
            }
            shopDevicePageUiState = shopDevicePageUiState.copy(loading = false)
            result.onSuccess {
                showToast(getString(R.string.setting_device_deleted))
                // This refresh is skipped if a device load is already running, so the deleted
                // device can stay listed until the next load.
                loadShopDevicePage(
                    showLoading = false
                )
            }
            result.onFailure { throwable ->
                CoreLogger.e("SettingActivity", "局域网设备解绑失败", throwable)
                showToast(
                    throwable.requestFailureTextOrNull()?.let { resolve(it, this@SettingActivity) }
                        ?: getString(R.string.setting_device_delete_failed)
                )
            }
        }
    }

    fun handleShopDeviceTypeSwitched(result: SettingDeviceTypeSwitchResult) {
        deviceTypeSwitchInProgress = false
        shopDeviceTypeSwitchTarget = null
        showToast(getString(R.string.setting_device_type_switched, getString(result.targetOption.titleResId)))
        val skipActivationPackageUpload = Bundle().apply {
            putBoolean(
                "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT",
                true
            )
        }
        // Restarts the activation flow in a fresh task.
        val jumpError = JumpCenter.jumpWithFlags(
            this,
            RouterConfig.activationActivityUri(),
            skipActivationPackageUpload,
            Intent.FLAG_ACTIVITY_NEW_TASK,
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        )
        // The switch state was already cleared above. If the jump fails, the page stays open and
        // reloads the device list.
        if (jumpError != null) {
            showToast(getString(R.string.setting_device_type_reinitialize_failed))
            loadShopDevicePage()
        }
    }

    private fun handleOptionClick(optionKey: SettingOptionKey) {
        when (optionKey) {
            SettingOptionKey.ORDER_SOURCE_ALL -> {
                // Choosing all replaces every individual source.
                saveBusinessPreferences(setOf(SettingOptionKey.ORDER_SOURCE_ALL), orderVoicePromptEnabled)
            }

            SettingOptionKey.ORDER_SOURCE_KIOSK,
            SettingOptionKey.ORDER_SOURCE_PAD,
            SettingOptionKey.ORDER_SOURCE_MOBILE_QUICK_ORDER,
            SettingOptionKey.ORDER_SOURCE_MOBILE_TABLE_ORDER,
            SettingOptionKey.ORDER_SOURCE_THIRD_PARTY_DELIVERY -> {
                toggleOrderSourceOption(optionKey)
            }

            SettingOptionKey.TABLE_RANGE_ALL -> {
                saveTableDisplayAreaSettings(TableDisplayAreaSettings())
            }

            SettingOptionKey.TABLE_RANGE_SELECTED_AREA_ONLY -> {
                tableDisplayAreaDialogVisible = true
            }

            SettingOptionKey.FONT_SIZE_DEFAULT -> {
                AppFontScaleStore.setLevel(AppFontScaleLevel.DEFAULT)
            }

            SettingOptionKey.FONT_SIZE_LARGE -> {
                AppFontScaleStore.setLevel(AppFontScaleLevel.LARGE)
            }

            SettingOptionKey.FONT_SIZE_EXTRA_LARGE -> {
                AppFontScaleStore.setLevel(AppFontScaleLevel.EXTRA_LARGE)
            }

            SettingOptionKey.CARD_BACKGROUND_DEFAULT,
            SettingOptionKey.CARD_BACKGROUND_DEEP,
            SettingOptionKey.CARD_BACKGROUND_DEEPEST -> {
                // Card background keys change nothing unless the summary reports support. Keys
                // without a level are ignored.
                if (generalSystemSummary.supportsBackgroundSettings) {
                    optionKey.cardBackgroundLevel?.let(AppCardBackgroundStore::setLevel)
                }
            }
        }
    }

    private fun toggleOrderSourceOption(optionKey: SettingOptionKey) {
        // The all option never sits beside individual sources. For example, toggling KIOSK on
        // {ALL} gives {KIOSK}, and toggling KIOSK again gives {} and falls back to {ALL}.
        val updatedSelection = selectedOrderSourceOptions
            .minus(SettingOptionKey.ORDER_SOURCE_ALL)
            .let { current ->
                if (optionKey in current) current.minus(optionKey) else current.plus(optionKey)
            }
            .ifEmpty { setOf(SettingOptionKey.ORDER_SOURCE_ALL) }
        saveBusinessPreferences(updatedSelection, orderVoicePromptEnabled)
    }

    private var businessPreferencesSaveJob: Job? = null

    private fun saveBusinessPreferences(
        orderSourceOptions: Set<SettingOptionKey>,
        voicePromptEnabled: Boolean
    ) {
        val normalizedPreferences = SettingBusinessPreferences(
            orderSourceOptions = orderSourceOptions,
            orderVoicePromptEnabled = voicePromptEnabled
        )
        // The screen takes the new values at once, before the background save finishes.
        selectedOrderSourceOptions = normalizedPreferences.orderSourceOptions
        orderVoicePromptEnabled = normalizedPreferences.orderVoicePromptEnabled
        // Cancels a save still in flight before starting the one for the newest selection.
        businessPreferencesSaveJob?.cancel()
        businessPreferencesSaveJob = lifecycleScope.launchIsolated(Dispatchers.IO) {
            SettingBusinessPreferenceStore.save(
                this@SettingActivity,
                normalizedPreferences
            )
            // This runs after the save, so the approve queue refreshes its receive sources once
            // the new preferences are stored.
            OrderApproveQueueManager.refreshReceiveSourcePreferences()
        }
    }

    private fun saveAutoTableClearEnabled(enabled: Boolean) {
        saveOrderFlowSettings { settings ->
            settings.copy(autoTableClearEnabled = enabled)
        }
    }

}
