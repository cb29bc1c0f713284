package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.sync.runIndependentRecoverySteps

suspend fun runBlockedDeviceExit(
    stopPush: suspend () -> Unit,
    cleanup: suspend () -> Unit,
    route: suspend () -> Unit,
    failed: (String, Exception) -> Unit,
): Boolean = runIndependentRecoverySteps(
    listOf(
        "stopPush" to stopPush,
        "deactivationCleanup" to cleanup,
        "activationRoute" to route,
    ),
    failed,
)

/**
 * Invalidates activation and access token and clears local data after an authoritative deactivation.
 *
 * Business data is cleared only when the preparation steps succeeded, and the binding only when
 * everything before it succeeded. The language is always cleared.
 */
suspend fun runAuthoritativeDeactivationCleanup(
    invalidateActivation: suspend () -> Unit,
    invalidateAccessToken: suspend () -> Unit,
    prepareDataCleanup: List<Pair<String, suspend () -> Unit>>,
    clearBusinessData: suspend () -> Unit,
    clearBinding: suspend () -> Unit,
    clearLanguage: suspend () -> Unit,
    failed: (String, Exception) -> Unit,
): Boolean {
    val activationInvalidated = runIndependentRecoverySteps(
        listOf("activation" to invalidateActivation, "accessToken" to invalidateAccessToken),
        failed,
    )
    // Preparation runs even if invalidation failed; its result gates only business-data clearing.
    val resourceCleanupPrepared = runIndependentRecoverySteps(prepareDataCleanup, failed)
    val businessDataCleared =
        resourceCleanupPrepared &&
            runIndependentRecoverySteps(listOf("businessData" to clearBusinessData), failed)
    // The binding is cleared only after business data was cleared and activation and token were
    // both invalidated; any earlier failure leaves it in place.
    val credentialsCleared =
        businessDataCleared &&
            activationInvalidated &&
            runIndependentRecoverySteps(listOf("binding" to clearBinding), failed)
    // Runs whatever happened before, so the language is always cleared.
    val languageCleared = runIndependentRecoverySteps(listOf("language" to clearLanguage), failed)
    return activationInvalidated && resourceCleanupPrepared && businessDataCleared &&
        credentialsCleared && languageCleared
}
