/*
 * Applies a batch of row maps one by one so that a bad row cannot stop the others. Each row first
 * gets a key from `identify`. Rows whose identification throws are passed to `failed` and dropped.
 * The remaining rows are grouped by key: a key held by one row goes to `apply`, while a key shared
 * by several rows fails the whole group without applying any of them. `CancellationException` is
 * rethrown in both stages, so cancellation ends the batch instead of counting as a row failure.
 */
package com.selvero.xyxpos.sync.masterdata

import java.util.concurrent.CancellationException

internal object MasterDataInventoryImportPolicy {
    fun applyIndependentRows(
        rows: List<Map<String, Any?>>,
        identify: (Map<String, Any?>) -> String,
        apply: (Map<String, Any?>) -> Unit,
        failed: (List<Map<String, Any?>>, Exception) -> Unit,
    ) {
        rows
            .withLocalIdentities(identify, failed)
            .groupIndependentLocalRows()
            .applyEachIndependentLocalRow(apply, failed)
    }

    private fun List<Map<String, Any?>>.withLocalIdentities(
        identify: (Map<String, Any?>) -> String,
        failed: (List<Map<String, Any?>>, Exception) -> Unit,
    ): List<Pair<String, Map<String, Any?>>> = mapNotNull { row ->
        try {
            identify(row) to row
        } catch (e: CancellationException) {
            // Rethrown before the general catch so cancelling the caller is never reported as a
            // bad row.
            throw e
        } catch (e: Exception) {
            failed(listOf(row), e)
            null
        }
    }

    /**
     * `groupBy` keeps keys in first-seen order and rows in input order, e.g. keys A, B, A give
     * groups [row1, row3] and [row2].
     */
    private fun List<Pair<String, Map<String, Any?>>>.groupIndependentLocalRows(): List<List<Map<String, Any?>>> =
        groupBy(
            keySelector = Pair<String, Map<String, Any?>>::first,
            valueTransform = Pair<String, Map<String, Any?>>::second,
        ).values.toList()

    private fun List<List<Map<String, Any?>>>.applyEachIndependentLocalRow(
        apply: (Map<String, Any?>) -> Unit,
        failed: (List<Map<String, Any?>>, Exception) -> Unit,
    ) {
        forEach { rows ->
            try {
                // A shared key fails here and is caught below, so `failed` receives every row for
                // that key and none of them is applied.
                require(rows.size == 1) { "库存主数据包含重复目标" }
                apply(rows.single())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed(rows, e)
            }
        }
    }
}
