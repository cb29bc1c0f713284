package com.selvero.xyxpos.core.data.desk

import java.util.concurrent.CancellationException

/**
 * Runs every batch even after earlier failures. Failed batches add no rows, so batches returning
 * 2, throwing, then 5 give 7 changed rows.
 */
internal fun applyDeskStatusBatches(
    batches: List<DeskStatusMutationBatch>,
    failed: (DeskStatusMutationBatch, Exception) -> Unit,
    committed: (Int) -> Unit = {},
    apply: (DeskStatusMutationBatch) -> Int,
): DeskStatusMutationApplyResult {
    val failures = mutableListOf<Exception>()
    val changedRows = batches.mapNotNull { batch ->
        // Cancellation propagates; any other failure is isolated to its batch.
        try {
            apply(batch).also(committed)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failures += error
            failed(batch, error)
            null
        }
    }.sum()
    return DeskStatusMutationApplyResult(changedRows, failures)
}
