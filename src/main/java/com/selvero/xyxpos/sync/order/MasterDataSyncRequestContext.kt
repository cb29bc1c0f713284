/*
 * Carries the parameters of a master data sync request and converts them to and from a JSON body.
 * The init block enforces which optional fields each sync mode may carry, so any object passed to
 * writeTo has passed these checks, and every result of decode passes them too. writeTo emits every
 * key, writing empty arrays, an empty selector object and an empty reason string when values are
 * absent. It sorts names and ids so that equal requests serialize in the same order. decode reads
 * those keys back, rebuilds the table scope only for TABLE_SNAPSHOT, and rejects scope data in
 * other modes before the constructor runs its own checks.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.masterdata.MasterDataDistributionScope
import com.selvero.xyxpos.sync.masterdata.MasterDataRowSelector
import com.selvero.xyxpos.sync.masterdata.MasterDataRowSelectorColumn
import com.selvero.xyxpos.sync.masterdata.MasterDataScopePolicy
import com.selvero.xyxpos.sync.masterdata.MasterDataSyncMode
import org.json.JSONArray
import org.json.JSONObject

data class MasterDataSyncRequestContext(
    val purpose: MasterDataTransferPurpose,
    val sourceBatchNo: String,
    val syncMode: MasterDataSyncMode,
    val distributionScope: MasterDataDistributionScope? = null,
    val fullDistributionReason: FullDataDistributionReason? = null
) {
    /**
     * Rejects inconsistent combinations at construction with IllegalArgumentException.
     * FULL_FOR_BUSINESS_DEVICE needs a reason that accepts the purpose and no scope.
     * TABLE_SNAPSHOT needs a scope and no reason. Every other mode must carry neither.
     */
    init {
        when (syncMode) {
            MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE -> {
                // requireNotNull also smart-casts the reason to non-null, which the accepts call
                // below relies on.
                requireNotNull(fullDistributionReason) { "Full master data request requires a reason" }
                require(fullDistributionReason.accepts(purpose)) {
                    "Full master data request reason $fullDistributionReason does not match purpose $purpose"
                }
                require(distributionScope == null) { "Full master data request cannot carry table scope" }
            }

            MasterDataSyncMode.TABLE_SNAPSHOT -> {
                requireNotNull(distributionScope) { "TABLE_SNAPSHOT request requires table scope" }
                require(fullDistributionReason == null) { "TABLE_SNAPSHOT request cannot carry full reason" }
            }

            else -> require(distributionScope == null && fullDistributionReason == null) {
                "$syncMode request cannot carry table scope or full reason"
            }
        }
    }

    /**
     * Mutates and returns the given body, so these keys can be added to an existing request
     * object. With no scope it writes [] for both name lists and {} for rowSelectors. With no
     * reason it writes an empty string. sourceBatchNo is trimmed, matching the trim in decode.
     */
    fun writeTo(body: JSONObject): JSONObject = body
        .put(KEY_PURPOSE, purpose.wireValue)
        .put(KEY_SOURCE_BATCH_NO, sourceBatchNo.trim())
        .put(KEY_SYNC_MODE, syncMode.name)
        .put(KEY_TABLE_NAMES, JSONArray(distributionScope?.tableNames?.sorted().orEmpty()))
        .put(KEY_CACHE_TASK_NAMES, JSONArray(distributionScope?.cacheTaskNames?.sorted().orEmpty()))
        .put(
            KEY_ROW_SELECTORS,
            distributionScope?.rowSelectors.toJsonObject()
        )
        .put(KEY_FULL_REASON, fullDistributionReason?.wireValue.orEmpty())

    companion object {
        private const val KEY_PURPOSE = "purpose"
        private const val KEY_SOURCE_BATCH_NO = "sourceBatchNo"
        private const val KEY_SYNC_MODE = "syncMode"
        private const val KEY_TABLE_NAMES = "tableNames"
        private const val KEY_CACHE_TASK_NAMES = "cacheTaskNames"
        private const val KEY_ROW_SELECTORS = "rowSelectors"
        private const val KEY_SELECTOR_COLUMN = "column"
        private const val KEY_SELECTOR_IDS = "ids"
        private const val KEY_FULL_REASON = "fullDistributionReason"

        // Throws IllegalArgumentException for a missing purpose or malformed selectors, and
        // IllegalStateException via error for an unknown sync mode or selector column. For
        // example, tableNames [" a ", "a", ""] decodes to the set {"a"}.
        fun decode(body: JSONObject): MasterDataSyncRequestContext {
            val purpose = body.optString(KEY_PURPOSE).trim()
                .takeIf(String::isNotEmpty)
                ?.let(MasterDataTransferPurpose::fromWireValue)
                ?: throw IllegalArgumentException("Missing master data transfer purpose")
            val syncModeName = body.optString(KEY_SYNC_MODE).trim()
            // Matching is exact on the enum name after trimming, so "table_snapshot" in lowercase
            // is rejected.
            val syncMode = MasterDataSyncMode.entries.firstOrNull { it.name == syncModeName }
                ?: error("Unsupported requested master data sync mode: $syncModeName")
            val selectedTables = body.optJSONArray(KEY_TABLE_NAMES).toStringSet()
            val selectedCacheTasks = body.optJSONArray(KEY_CACHE_TASK_NAMES).toStringSet()
            // An absent key means no selectors. A present value that is not an object is rejected
            // rather than ignored, and that includes an explicit JSON null or an array.
            val rawRowSelectors = if (body.has(KEY_ROW_SELECTORS)) {
                body.opt(KEY_ROW_SELECTORS) as? JSONObject
                    ?: throw IllegalArgumentException(
                        "Invalid master data row selectors raw=${body.opt(KEY_ROW_SELECTORS)}"
                    )
            } else {
                null
            }
            val rowSelectors = rawRowSelectors.toRowSelectors()
            val scope = when (syncMode) {
                MasterDataSyncMode.TABLE_SNAPSHOT -> MasterDataDistributionScope(
                    tableNames = selectedTables,
                    cacheTaskNames = selectedCacheTasks,
                    rowSelectors = rowSelectors
                )

                else -> {
                    // Empty lists and selectors are allowed here, so a non-snapshot body written
                    // by writeTo, with its empty defaults, still decodes.
                    require(
                        selectedTables.isEmpty() &&
                            selectedCacheTasks.isEmpty() &&
                            rowSelectors.isEmpty()
                    ) {
                        "$syncMode request must not carry selected tables"
                    }
                    null
                }
            }
            // A missing or blank reason, which is what writeTo emits for null, decodes to null.
            // The constructor then decides whether the mode requires a reason.
            val reason = body.optString(KEY_FULL_REASON).trim()
                .ifBlank { null }
                ?.let(FullDataDistributionReason::fromWireValue)
            // sourceBatchNo is not validated here, and a missing key becomes an empty string
            // through optString.
            return MasterDataSyncRequestContext(
                purpose = purpose,
                sourceBatchNo = body.optString(KEY_SOURCE_BATCH_NO).trim(),
                syncMode = syncMode,
                distributionScope = scope,
                fullDistributionReason = reason
            )
        }

        // A null array gives an empty set. Entries are read with optString and trimmed, blank
        // entries are dropped, and duplicates collapse into one because the result is a set.
        private fun JSONArray?.toStringSet(): Set<String> {
            if (this == null) return emptySet()
            return buildSet {
                for (index in 0 until length()) {
                    optString(index).trim().ifBlank { null }?.let(::add)
                }
            }
        }

        // toSortedMap orders the tables by name and sorted orders the ids, so the output does not
        // depend on map or set iteration order. A null map yields {}.
        private fun Map<String, MasterDataRowSelector>?.toJsonObject(): JSONObject {
            val result = JSONObject()
            this.orEmpty().toSortedMap().forEach { (table, selector) ->
                result.put(
                    table,
                    JSONObject()
                        .put(KEY_SELECTOR_COLUMN, selector.column.name)
                        .put(KEY_SELECTOR_IDS, JSONArray(selector.ids.sorted()))
                )
            }
            return result
        }

        // Each key is a table name. Its value must be an object whose column names a
        // MasterDataRowSelectorColumn entry and whose ids are an array. The raw id values, of any
        // JSON type, are passed with the table name to MasterDataScopePolicy.parseSelectorIds for
        // parsing.
        private fun JSONObject?.toRowSelectors(): Map<String, MasterDataRowSelector> {
            if (this == null) return emptyMap()
            return buildMap {
                // The label points keys() at the JSONObject receiver rather than at the MutableMap
                // that buildMap provides as its receiver.
                this@toRowSelectors.keys().asSequence().forEach { table ->
                    val selectorJson = optJSONObject(table)
                        ?: throw IllegalArgumentException(
                            "Invalid row selector table=$table raw=${opt(table)}"
                        )
                    val columnName = selectorJson.optString(KEY_SELECTOR_COLUMN).trim()
                    val column = MasterDataRowSelectorColumn.entries.firstOrNull { it.name == columnName }
                        ?: error("Unsupported row selector column: $columnName")
                    val idsJson = selectorJson.opt(KEY_SELECTOR_IDS) as? JSONArray
                        ?: throw IllegalArgumentException(
                            "Invalid master data row selector ids table=$table raw=$selectorJson"
                        )
                    val ids = MasterDataScopePolicy.parseSelectorIds(
                        buildList(idsJson.length()) {
                            repeat(idsJson.length()) { index -> add(idsJson.get(index)) }
                        },
                        table
                    )
                    put(table, MasterDataRowSelector(column, ids))
                }
            }
        }
    }
}
