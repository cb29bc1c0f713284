/*
 * Runs device-assignment recovery as five named steps through runIndependentRecoverySteps and
 * returns its result. Push and master-data requests depend on the runtime step, and upload on the
 * registration step, through flags set by those earlier-listed steps.
 */
package com.selvero.xyxpos.ordersystem.device

import com.selvero.xyxpos.core.data.sync.runIndependentRecoverySteps

internal suspend fun runDeviceAssignmentRecovery(
    validate: () -> Unit,
    restoreRuntime: suspend () -> Unit,
    reconcilePush: suspend () -> Unit,
    requestMasterData: suspend () -> Unit,
    backfillRegistration: suspend () -> Unit,
    scheduleUpload: suspend () -> Unit,
    failed: (String, Exception) -> Unit,
): Boolean {
    // Dependent steps are skipped unless the step they rely on completed.
    var runtimeReady = false
    var registrationReady = false

    return runIndependentRecoverySteps(listOf(
        "runtime" to suspend {
            restoreRuntime()
            validate()
            // Set only if restore and validate both return without throwing; otherwise push and
            // masterData do nothing.
            runtimeReady = true
        },
        "push" to suspend {
            if (runtimeReady) reconcilePush()
        },
        "masterData" to suspend {
            if (runtimeReady) requestMasterData()
        },
        "registration" to suspend {
            backfillRegistration()
            validate()
            // A throw from backfill or validate leaves upload skipped.
            registrationReady = true
        },
        "upload" to suspend {
            if (registrationReady) scheduleUpload()
        },
    ).map { (name, action) ->
        // Every step is validated before and after it runs.
        name to suspend {
            validate()
            action()
            validate()
        }
    }, failed = { name, failure ->
        failed(name, failure)
        validate()
    })
}
