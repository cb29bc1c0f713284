package com.selvero.xyxpos.ordersystem.activation

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.base.BaseActivity
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.ordersystem.device.DeviceUnbindCleanupManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class ActivationActivity : BaseActivity() {
    private var activationStatusPollingJob: Job? = null
    private var hadLocalActivationOnEntry = false
    private val serverDeactivationRecovery = ServerDeactivationRecovery()

    private suspend fun refreshActivationStatus(
        showCheckingState: Boolean = true,
        startStatusPollingWhenUnavailable: Boolean = true,
        stopStatusPollingWhenActive: Boolean = true
    ): Boolean {
        val checkStartTime = SystemClock.elapsedRealtime()
        CoreLogger.i(
            "ActivationActivity",
            "refreshActivationStatus start showChecking=$showCheckingState, " +
                "startPolling=$startStatusPollingWhenUnavailable, stopPollingOnActive=$stopStatusPollingWhenActive"
        )
        clearRealDataSyncReceiver()
        if (showCheckingState) {
            setUiState(
                ActivationUiState(
                    mode = ActivationUiMode.CHECKING,
                    title = activationString(CoreR.string.activation_checking_title),
                    message = activationString(CoreR.string.activation_checking_message),
                    showProgress = true
                )
            )
        }

        val interfaceStartTime = SystemClock.elapsedRealtime()
        val result = ActivationRepository.checkActivation(this)
        CoreLogger.perf(
            "PageTrace",
            "activation_check result=${result.javaClass.simpleName} " +
                "cost=${SystemClock.elapsedRealtime() - interfaceStartTime}ms"
        )
        when (result) {
            is ActivationCheckResult.Active -> {
                // Called before requiresFreshActivation is read on the next line.
                serverDeactivationRecovery.onActiveResponse()
                // Fresh setup is needed if either the entry policy or the server-deactivation
                // recovery asks for it.
                val freshActivationRequired =
                    ActivationFreshSetupPolicy.requiresFreshSetup(hadLocalActivationOnEntry) ||
                        serverDeactivationRecovery.requiresFreshActivation
                CoreLogger.i(
                    "ActivationActivity",
                    "activation check active shopId=${result.shopId}, showChecking=$showCheckingState, " +
                        "freshSetup=$freshActivationRequired, " +
                        "totalCost=${SystemClock.elapsedRealtime() - checkStartTime}ms"
                )
                if (stopStatusPollingWhenActive) {
                    stopActivationStatusPolling()
                }
                // The pending language is committed before dispatching, so it is applied before
                // the activated flow starts.
                commitPendingActivationLanguage()
            dispatchAfterActivated(result, freshActivationRequired)
            entryStage = ActivationEntryStage.NORMAL
            // True only here; the polling loop stops on this value.
            return true
            }
            is ActivationCheckResult.Inactive -> {
                CoreLogger.i(
                    "ActivationActivity",
                    "activation check inactive, startPolling=$startStatusPollingWhenUnavailable, " +
                        "totalCost=${SystemClock.elapsedRealtime() - checkStartTime}ms"
                )
                // Computed before clearServerDeactivationIfNeeded, which may reset
                // hadLocalActivationOnEntry, so the policy sees the value from entry.
                val shouldChooseLanguage = ActivationInactiveEntryPolicy.shouldShowLanguageSelection(
                    entryStage = entryStage,
                    hadLocalActivationOnEntry = hadLocalActivationOnEntry,
                    hasPendingLanguageBeforeSigninValidation = pendingActivationLanguage != null
                )
                // A completed server-deactivation cleanup means local activation data is gone, so
                // later checks treat this entry as having had none.
                if (clearServerDeactivationIfNeeded(result.bindingGeneration)) {
                    hadLocalActivationOnEntry = false
                }
                if (shouldChooseLanguage) {
                    // Any language picked earlier is dropped so selection starts from scratch.
                    pendingActivationLanguage = null
                    entryStage = ActivationEntryStage.LANGUAGE_SELECTION
                    CoreLogger.i("ActivationActivity", "activation inactive route -> language selection")
                    return false
                }
                entryStage = ActivationEntryStage.ACTIVATION
                setUiState(
                    ActivationUiState(
                        mode = ActivationUiMode.INACTIVE,
                        title = activationString(CoreR.string.activation_inactive_title),
                        message = activationString(CoreR.string.activation_inactive_message),
                        detail = activationString(CoreR.string.activation_inactive_detail),
                        showContinueButton = false,
                        showProgress = false
                    )
                )
                if (startStatusPollingWhenUnavailable) {
                    startActivationStatusPolling()
                }
                return false
            }
            is ActivationCheckResult.Failed -> {
                CoreLogger.w(
                    "ActivationActivity",
                    "activation check failed message=${result.message}, " +
                        "startPolling=$startStatusPollingWhenUnavailable, " +
                        "totalCost=${SystemClock.elapsedRealtime() - checkStartTime}ms"
                )
                showFetchFailedState(result.message)
                if (startStatusPollingWhenUnavailable) {
                    startActivationStatusPolling()
                }
                return false
            }
        }
    }

    private suspend fun clearServerDeactivationIfNeeded(bindingGeneration: Long): Boolean {
        val result = serverDeactivationRecovery.cleanIfNeeded(bindingGeneration) {
            DeviceUnbindCleanupManager.clearForServerDeactivation(
                context = this,
                expectedBindingGeneration = bindingGeneration
            )
        }
        // The completed flag is read within the binding generation returned by the cleanup.
        return ShopDataScope.withActiveBindingGeneration(result.generation) { result.completed }
    }

    private fun startActivationStatusPolling() {
        // Keeps at most one polling loop running; repeated inactive or failed results reuse the
        // live job.
        if (activationStatusPollingJob?.isActive == true) return
        activationStatusPollingJob = lifecycleScope.launchIsolated {
            delay(15_000)
            // The first re-check waits 15 s after the failed or inactive result that started
            // polling, then repeats every 15 s until a check returns true, which only the Active
            // branch does.
            while (!refreshActivationStatus(
                    showCheckingState = false,
                    startStatusPollingWhenUnavailable = false,
                    stopStatusPollingWhenActive = false
                )
            ) {
                delay(15_000)
            }
            // Reached only after an Active result; clears the handle so a later inactive or failed
            // check can start polling again.
            activationStatusPollingJob = null
        }
    }

    fun stopActivationStatusPolling() {
        activationStatusPollingJob?.cancel()
        activationStatusPollingJob = null
    }

    private fun showFetchFailedState(detailMessage: String?) {
        // Without an offline fallback a failed check looks the same as Inactive, with no continue
        // button.
        if (!ActivationRepository.canContinueOffline(this)) {
            entryStage = ActivationEntryStage.ACTIVATION
            setUiState(
                ActivationUiState(
                    mode = ActivationUiMode.INACTIVE,
                    title = activationString(CoreR.string.activation_inactive_title),
                    message = activationString(CoreR.string.activation_inactive_message),
                    detail = activationString(CoreR.string.activation_inactive_detail),
                    showContinueButton = false,
                    showProgress = false
                )
            )
            return
        }
        // With an offline fallback the user may continue; the failure message is shown in the
        // detail.
        setUiState(
            ActivationUiState(
                mode = ActivationUiMode.FETCH_FAILED,
                title = activationString(CoreR.string.activation_fetch_failed_title),
                message = activationString(CoreR.string.activation_fetch_failed_message),
                detail = activationString(
                    CoreR.string.activation_fetch_failed_continue_detail,
                    detailMessage
                ),
                showContinueButton = true,
                showProgress = false
            )
        )
    }

    private fun showAuthoritativeDeviceStateBlocked(message: String) {
        setUiState(
            ActivationUiState(
                mode = ActivationUiMode.FETCH_FAILED,
                title = activationString(CoreR.string.activation_device_verification_failed_title),
                message = activationString(CoreR.string.activation_device_verification_failed_message),
                detail = message,
                showContinueButton = false,
                showProgress = false
            )
        )
    }

}
