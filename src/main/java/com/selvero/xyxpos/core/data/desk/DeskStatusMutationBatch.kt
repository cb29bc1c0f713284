/*
 * Splits desk status mutations and forced desk statuses into independent batches, so that
 * everything touching the same desk or record is applied together. partition groups items by
 * shared keys. applyDeskStatusBatches then runs each batch through the supplied apply, isolating
 * failures per batch.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.util.DeskInfoUtil
import java.util.concurrent.CancellationException

data class DeskStatusMutationBatch(
    val mutations: List<DeskInfoUtil.RemoteDeskStatusMutation>,
    val forcedStatuses: Map<Long, DeskStatusEnum>
) {
    companion object {
        fun partition(
            mutations: List<DeskInfoUtil.RemoteDeskStatusMutation>,
            forcedStatuses: Map<Long, DeskStatusEnum>,
            originalDeskByRecordId: Map<Long, Long?>
        ): List<DeskStatusMutationBatch> {
            // Starts with one single-item batch per mutation and one per forced desk status.
            val pending = mutations.map { mutation ->
                DeskStatusMutationBatch(listOf(mutation), emptyMap())
            } + forcedStatuses.map { (deskId, status) ->
                DeskStatusMutationBatch(emptyList(), mapOf(deskId to status))
            }

            // Batches touching a shared desk or record end up in the same component.
            val components = mutableListOf<Pair<MutableSet<Pair<String, Long>>, MutableList<DeskStatusMutationBatch>>>()
            for (batch in pending) {
                // Keys are tagged "desk" or "record", so a desk id and a record id with the same
                // number never collide.
                val keys = linkedSetOf<Pair<String, Long>>()
                batch.forcedStatuses.keys.forEach { keys += "desk" to it }
                batch.mutations.forEach { mutation ->
                    mutation.record.id?.let { keys += "record" to it }
                    // Desk ids from originalDeskByRecordId, the record's own deskId and
                    // statusByDeskId all link the batch to those desks.
                    originalDeskByRecordId[mutation.record.id]?.let { keys += "desk" to it }
                    mutation.record.deskId?.let { keys += "desk" to it }
                    mutation.statusByDeskId.keys.forEach { keys += "desk" to it }
                }

                // Example: if component A holds desk 1, component B holds record 7, and the new
                // batch has desk 1 and record 7, then A, B and the batch merge into one component.
                val overlapping = components.filter { (componentKeys, _) ->
                    componentKeys.any(keys::contains)
                }
                val mergedBatches = mutableListOf<DeskStatusMutationBatch>()
                overlapping.forEach { (componentKeys, componentBatches) ->
                    keys += componentKeys
                    mergedBatches += componentBatches
                }
                components.removeAll(overlapping.toSet())
                mergedBatches += batch
                components += keys to mergedBatches
            }

            // Rebuilds from the input lists, so mutations and forced statuses keep their input
            // order. Components are ordered by when each was last merged.
            return components.map { (_, batches) ->
                val componentMutations = batches.flatMap { it.mutations }.toSet()
                val componentDeskIds = batches.flatMap { it.forcedStatuses.keys }.toSet()
                DeskStatusMutationBatch(
                    mutations = mutations.filter(componentMutations::contains),
                    forcedStatuses = forcedStatuses.filterKeys(componentDeskIds::contains)
                )
            }
        }
    }
}

internal fun applyDeskStatusBatches(
    batches: List<DeskStatusMutationBatch>,
    failed: (DeskStatusMutationBatch, Exception) -> Unit,
    committed: (Int) -> Unit = {},
    apply: (DeskStatusMutationBatch) -> Int,
): DeskStatusMutationApplyResult {
    val failures = mutableListOf<Exception>()
    // mapNotNull drops failed batches, so changedCount sums only successful results. committed
    // runs right after each success, before the next batch.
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
