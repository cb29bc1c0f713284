package com.selvero.xyxpos.ordersystem.activation

import android.os.Bundle
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.device.CoreDeviceSettingsEntry
import com.selvero.xyxpos.core.language.CoreTemporaryLanguageProvider
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.ordersystem.device.fixedAppDevicePurpose
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import kotlin.math.max

class ActivationActivity : BaseActivity() {
    private val initialImportRecovery: ActivationInitialImportRecovery

    @Composable
    override fun ScreenContent() {
        val connectivity by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()
        ActivationInitialMasterRecoveryEffect(
            waitingForInitialMaster = waitingForInitialMaster,
            recoveryRunning = initialImportRecovery.running,
            onRequestSync = ::retryInitialMasterImport,
        )
        val databaseProgress by OrderSyncTaskService.databaseBootstrapProgress.collectAsStateWithLifecycle()
        CoreLaunchedEffect(databaseProgress) {
            val progress = databaseProgress ?: return@CoreLaunchedEffect
            // Bootstrap progress is dropped while no import is shown. max keeps the bar from
            // moving backward: a bootstrap value of 0.5 becomes 0.4, and an existing 0.45 stays
            // 0.45.
            val current = importUiState ?: return@CoreLaunchedEffect
            // The database bootstrap covers up to 80% of the import progress.
            importUiState = current.copy(progress = max(current.progress ?: 0f, progress * 0.8f))
        }
        // Re-runs when either connectivity or the entry stage changes, so a stage that becomes
        // WAITING_FOR_NETWORK while already online is also handled.
        CoreLaunchedEffect(
            connectivity.connected,
            entryStage,
        ) {
            // A null connected state counts as offline.
            if (connectivity.connected == true &&
                entryStage == ActivationEntryStage.WAITING_FOR_NETWORK
            ) {
                setNetworkDialogDismissed(false)
                refreshActivationStatus(true)
            }
        }

        CoreTemporaryLanguageProvider(
            language = pendingActivationLanguage,
        ) {
            ActivationScreen(
                uiState = uiState.copy(
                    importUiState = importUiState.takeUnless {
                        uiState.mode == ActivationUiMode.FETCH_FAILED
                    },
                ),
                deviceSnLabel = deviceSnText,
                buildInfoLabel = buildInfoText,
                networkConnected = connectivity.connected == true,
                onRetryFailedSync = {
                    if (uiState.checking || uiState.mode != ActivationUiMode.FETCH_FAILED) {
                        return@ActivationScreen
                    }
                    lifecycleScope.launchIsolated {
                        refreshActivationStatus(true)
                    }
                },
                onRetryActivation = ::retryActivationCheck,
                onPrimaryAction = { refreshSyncPage() },
                onSecondaryAction = { skipSyncPage() },
                onOpenSettings = {
                    if (fixedAppDevicePurpose != null) {
                        openSystemSettings(Settings.ACTION_WIFI_SETTINGS)
                    } else {
                        val options = Bundle().apply {
                            putBoolean("com.selvero.xyxpos.ordersystem.setting.EXTRA_SETTING_RETURN_TO_CALLER", true)
                        }
                        JumpCenter.jump(
                            context = this@ActivationActivity,
                            uri = RouterConfig.settingsHomeActivityUri(
                                isSelfService = CoreDeviceSettingsEntry.isSelfService,
                            ),
                            options = options,
                        )
                    }
                },
            )

            ActivationEntryDialogs()
        }
    }

}
