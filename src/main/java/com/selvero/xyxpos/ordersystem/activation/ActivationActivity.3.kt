package com.selvero.xyxpos.ordersystem.activation

import android.os.SystemClock
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.CoreLanguageSelectDialog
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor

class ActivationActivity : BaseActivity() {

    private var hadLocalActivationOnEntry: Boolean = false
    @Composable
    private fun ActivationEntryDialogs() {
        val connectivityState by CoreConnectivityMonitor.state.collectAsStateWithLifecycle()

        if (entryStage == ActivationEntryStage.LANGUAGE_SELECTION) {
            val systemLanguage = LanguageManager.getSystemLanguage(this)
            // Keyed on systemLanguage so the callback picks up a changed system language.
            val selectSystem = remember<() -> Unit>(this, systemLanguage) {
                { selectTemporaryActivationLanguage(systemLanguage) }
            }
            val selectLanguage = remember<(AppLanguage) -> Unit>(this) {
                { language -> selectTemporaryActivationLanguage(language) }
            }
            CoreLanguageSelectDialog(
                selectSystem,
                selectLanguage,
                systemLanguage,
                false,
            )
        }

        // The dialog shows only when connectivity is known to be offline; a null (unknown) state
        // hides it, as does dismissing it.
        if (entryStage == ActivationEntryStage.WAITING_FOR_NETWORK && connectivityState.connected == false && !networkDialogDismissed) {
            val dismissDialog = remember<() -> Unit>(this) {
                { networkDialogDismissed = true }
            }
            val openWifiSettings = remember<() -> Unit>(this) {
                {
                    val opened = openSystemSettings(Settings.ACTION_WIFI_SETTINGS)
                    // Dismiss only if the settings screen opened, so the dialog stays up when it
                    // could not.
                    if (opened) {
                        networkDialogDismissed = true
                    }
                }
            }
            ActivationNetworkRequiredDialog(
                pendingActivationLanguage,
                dismissDialog,
                openWifiSettings,
            )
        }
    }

    // Offline first entries ask for a language before activation; otherwise the activation status is checked.
    private suspend fun startActivationEntryFlow() {
        val startedAt = SystemClock.elapsedRealtime()
        val skipActivationCheckAfterAssignment = intent.getBooleanExtra(
            "com.selvero.xyxpos.ordersystem.activation.EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT",
            false,
        )
        CoreLogger.perf("PageTrace", "activation_route start skipAfterAssignment=$skipActivationCheckAfterAssignment")
        // This flag skips both the connectivity probe and the status check.
        if (skipActivationCheckAfterAssignment) {
            entryStage = ActivationEntryStage.NORMAL
            dispatchByLocalDeviceInfoOrBinding()
            return
        }
        // Devices already activated locally never see the language step, even offline.
        if (hadLocalActivationOnEntry) {
            CoreConnectivityMonitor.refresh(this)
            entryStage = ActivationEntryStage.NORMAL
            refreshActivationStatus()
            return
        }
        val connectivityState = CoreConnectivityMonitor.refreshConnection(this)
        // Only a known offline state leads to language selection; a null state falls through to
        // the online precheck.
        if (connectivityState?.connected == false) {
            entryStage = ActivationEntryStage.LANGUAGE_SELECTION
            return
        }

        entryStage = ActivationEntryStage.PRECHECK
        refreshActivationStatus(true)
        // Only the precheck path logs its cost; the early returns log no finish line.
        CoreLogger.perf("PageTrace", "activation_route finish cost=${SystemClock.elapsedRealtime() - startedAt}ms")
    }

    private fun selectTemporaryActivationLanguage(language: AppLanguage) {
        pendingActivationLanguage = language
        entryStage = ActivationEntryStage.WAITING_FOR_NETWORK
        // A new language choice shows the network dialog again even if an earlier one was
        // dismissed.
        networkDialogDismissed = false
        CoreConnectivityMonitor.refresh(this)
    }

    private fun activationString(@StringRes resId: Int, vararg args: Any): String {
        val language = pendingActivationLanguage
        return if (language == null) {
            getString(resId, *args)
        } else {
            LanguageManager.getTemporaryLanguageString(this, language, resId, *args)
        }
    }

    private fun commitPendingActivationLanguage() {
        // With no temporary language chosen, the app language is left unchanged.
        val language = pendingActivationLanguage ?: return
        LanguageManager.commitLanguageAfterActivation(this, language)
    }

    private fun refreshDeviceSnText(
        sn: String,
        source: String,
    ) {
        // A blank SN is shown as "--", so "   " becomes "--".
        val normalizedSn = sn.takeIf { it.isNotBlank() } ?: "--"
        // Logs only on change, so repeated refreshes with the same SN stay quiet.
        if (deviceSnText != normalizedSn) {
            CoreLogger.i("ActivationActivity", "刷新激活页设备SN source=$source, sn=$normalizedSn")
        }
        deviceSnText = normalizedSn
    }
}
