/*
 * Publishes a committed sync result in a fixed order: peers, then local, then settlement only when
 * the result changed and affects settlement config. Nothing is published when the result is not
 * distributable.
 */
package com.selvero.xyxpos.ordersystem.realdata

import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTaskResult
import java.util.concurrent.CancellationException

internal fun publishCommittedRealDataTask(
    result: RealDataSyncTaskResult,
    validate: () -> Unit,
    publishLocal: () -> Unit,
    publishSettlement: () -> Unit,
    enqueuePeerUpdate: (RealDataSyncTask) -> Unit,
    onFailure: (stage: String, failure: Exception) -> Unit,
) {
    if (!result.shouldDistribute()) return
    fun publish(stage: String, publication: () -> Unit) {
        // validate runs outside the try, so its exception stops the remaining stages, while a
        // publication failure goes to onFailure and later stages still run.
        validate()
        try {
            publication()
        } catch (failure: Exception) {
            // Cancellation is rethrown rather than reported as a stage failure.
            if (failure is CancellationException) throw failure
            onFailure(stage, failure)
        }
    }

    publish("peers") { enqueuePeerUpdate(result.task) }
    publish("local", publishLocal)
    if (result.changed && RealDataSyncSettlementImpactPolicy.affectsSettlementConfig(listOf(result.task))) {
        publish("settlement", publishSettlement)
    }
}
