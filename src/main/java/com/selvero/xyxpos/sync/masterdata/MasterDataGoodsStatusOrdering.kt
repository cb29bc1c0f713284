/*
 * Decides which goods-status rows a master-data sync may overwrite, using snapshot versions kept
 * per shop scope token. capture runs over a fetched table set. It opens the next
 * GoodsStatusSnapshotVersion and records the targets and absence scopes that snapshot covers.
 * prepare merges incoming status tables with local and original rows, using version checks to drop
 * or restore rows that are already settled, and collects the targets and absence scopes it
 * accepts. committed takes the Update that prepare returned and records its items and scopes under
 * the same version. Non-status tables pass through prepare unchanged.
 */
package com.selvero.xyxpos.sync.masterdata

import com.selvero.xyxpos.core.data.goods.GoodsStatusChangedItem
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersions
import com.selvero.xyxpos.core.data.goods.GoodsStatusTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

object MasterDataGoodsStatusOrdering {
    /**
     * Holds the tables to store, the targets whose incoming state is accepted, and the absence
     * scopes as (type, goodsId) pairs, where a null goodsId covers the whole type.
     */
    data class Update(
        val tables: List<MasterDataTableSnapshot>,
        val accepted: List<GoodsStatusChangedItem>,
        val absenceScopes: Set<Pair<GoodsStatusTargetType, Long?>>
    )

    fun capture(
        tables: List<MasterDataTableSnapshot>,
        token: ShopDataScopeToken
    ): GoodsStatusSnapshotVersion? {
        /**
         * Pairs each table whose name matches a GoodsStatusTargetType's tableName with that type
         * and skips all other tables.
         */
        val statusRows = tables.mapNotNull { table -> table.tableName.goodsStatusTargetType()?.let { type -> type to table } }
        /**
         * No version is opened unless MasterDataCatalogOrdering includes at least one of the
         * tables. A null result is rejected by prepare only when status tables are present.
         */
        if (tables.none { MasterDataCatalogOrdering.includes(it.tableName) }) return null
        /**
         * The version is opened first because every record and recordAbsence call below is stamped
         * with it. It is seeded with one item per incoming row that has a positive id.
         */
        val version = GoodsStatusSnapshotVersions.next(
            statusRows.flatMap { (type, table) ->
                table.rows.mapNotNull { row -> row.id()?.let { GoodsStatusChangedItem(type, it, false) } }
            },
            token,
            GoodsStatusSnapshotVersions.requireTerm(token)
        )
        /**
         * A table without a row selector is a full snapshot, so absence is recorded for the whole
         * type.
         */
        statusRows.forEach { (type, table) ->
            if (table.rowSelector == null) GoodsStatusSnapshotVersions.recordAbsence(type, token, version)
        }
        statusRows.forEach { (type, table) ->
            val selector = table.rowSelector
            // For a goods-id selector, absence is recorded once per listed goods id, and a null id
            // list records nothing.
            if (selector?.column == MasterDataRowSelectorColumn.GOODS_ID)
                selector.ids.orEmpty().forEach { goodsId ->
                    GoodsStatusSnapshotVersions.recordAbsence(type, token, version, goodsId)
                }
        }
        statusRows.forEach { (type, table) ->
            val selector = table.rowSelector
            // For a row-id selector, each requested id is recorded as a target of this version,
            // whether or not a row came back for it.
            if (selector?.column == MasterDataRowSelectorColumn.ID)
                selector.ids.orEmpty().forEach { targetId ->
                    GoodsStatusSnapshotVersions.record(GoodsStatusChangedItem(type, targetId, false), token, version)
                }
        }
        MasterDataCatalogOrdering.capture(tables, token, version)
        return version
    }

    fun prepare(
        tables: List<MasterDataTableSnapshot>,
        original: List<MasterDataTableSnapshot>,
        local: () -> List<MasterDataTableSnapshot>,
        token: ShopDataScopeToken,
        version: GoodsStatusSnapshotVersion?
    ): Update {
        // Without status tables no version is needed, so even a null version passes.
        if (tables.none { it.tableName.goodsStatusTargetType() != null }) {
            return Update(tables, emptyList(), emptySet())
        }
        requireNotNull(version) { "GOODS_STATUS_VERSION_MISSING" }
        GoodsStatusSnapshotVersions.validate(token, version)
        // Local tables are read only after that check, so the supplier is never invoked for syncs
        // without status tables.
        val localList = local()
        val localTables = localList.associateBy { it.tableName }
        val originalTables = original.associateBy { it.tableName }
        val accepted = mutableListOf<GoodsStatusChangedItem>()
        val absenceScopes = mutableSetOf<Pair<GoodsStatusTargetType, Long?>>()
        val acceptedBaselineIds = mutableMapOf<GoodsStatusTargetType, MutableSet<Long>>()
        val ordered = tables.map { table ->
            val type = table.tableName.goodsStatusTargetType() ?: return@map table
            // requireId throws for a local row without a positive id, while original rows without
            // one are simply skipped.
            val currentRows = localTables[table.tableName]?.rows.orEmpty().associate { it.requireId() to it }
            val originalRows = originalTables[table.tableName]?.rows.orEmpty().mapNotNull { row -> row.id()?.let { it to row } }.toMap()
            val incomingIds = table.rows.mapNotNull { it.id() }.toSet()
            val rows = table.rows.mapNotNull { row ->
                val targetId = row.requireId()
                val item = GoodsStatusChangedItem(type, targetId, false)
                val localRow = currentRows[targetId]
                val alreadyAccepted = GoodsStatusSnapshotVersions.isAlreadyAccepted(item, token, version)
                // An incoming row with no local counterpart is dropped when its target is already
                // accepted. It is also dropped when absence is recorded at or after this version
                // for the whole type, or, for specifications, for the row's goods id.
                if (localRow == null && (
                        alreadyAccepted ||
                        GoodsStatusSnapshotVersions.absentAtOrAfter(type, token, version) ||
                        type == GoodsStatusTargetType.SPECIFICATION && row.goodsId()?.let {
                            GoodsStatusSnapshotVersions.absentAtOrAfter(type, token, version, it)
                        } == true
                    )) return@mapNotNull null
                // Already accepted targets keep the status stored locally.
                if (alreadyAccepted) {
                    // localRow is non-null here, because an already accepted target with no local
                    // row was dropped above.
                    row + ("status" to localRow?.get("status"))
                } else {
                    // The target is accepted only when the incoming row equals the original row
                    // with the same id, compared as whole maps.
                    if (row == originalRows[targetId]) accepted += item
                    row
                }
            }.toMutableList()
            // Local rows missing from the incoming table are kept when already accepted;
            // otherwise their removal is accepted.
            localTables[table.tableName]?.rows.orEmpty()
                .associateBy { it.requireId() }
                .filterKeys { it !in incomingIds }
                .forEach { (targetId, row) ->
                    val item = GoodsStatusChangedItem(type, targetId, false)
                    if (GoodsStatusSnapshotVersions.isAlreadyAccepted(item, token, version)) {
                        rows += row
                        // These ids are passed to preserveFailedTargets below as baselines for
                        // their type.
                        acceptedBaselineIds.getOrPut(type) { mutableSetOf() } += targetId
                    } else accepted += item
                }
            // Ids requested by a row-id selector that came back in neither the incoming nor the
            // local table are accepted, unless they are already accepted.
            table.rowSelector
                ?.takeIf { it.column == MasterDataRowSelectorColumn.ID }
                ?.ids.orEmpty()
                .filterNot { it in incomingIds || it in currentRows }
                .map { GoodsStatusChangedItem(type, it, false) }
                .filterNot { GoodsStatusSnapshotVersions.isAlreadyAccepted(it, token, version) }
                .forEach(accepted::add)
            // Absence scopes are collected only when every original row has an id among the
            // incoming ids, which an empty original table satisfies. For example, originals 1 and
            // 2 qualify with incoming 1, 2, 3 but not with incoming 1, 3.
            if (originalTables[table.tableName]?.rows.orEmpty().all { row -> row.id()?.let { id -> id in incomingIds } == true }) {
                if (table.rowSelector == null) {
                    absenceScopes += type to null
                }
                table.rowSelector
                    ?.takeIf { it.column == MasterDataRowSelectorColumn.GOODS_ID }
                    ?.ids
                    .orEmpty()
                    .forEach { goodsId -> absenceScopes += type to goodsId }
            }
            table.copy(rows = rows)
        }
        val preserved = MasterDataCatalogProtectionPolicy.preserveFailedTargets(
            ordered,
            localList,
            emptyList(),
            emptySet(),
            acceptedBaselineIds[GoodsStatusTargetType.GOODS].orEmpty(),
            acceptedBaselineIds[GoodsStatusTargetType.SPECIFICATION].orEmpty(),
            acceptedBaselineIds[GoodsStatusTargetType.PACKAGE].orEmpty(),
            acceptedBaselineIds[GoodsStatusTargetType.INGREDIENT].orEmpty(),
            acceptedBaselineIds[GoodsStatusTargetType.PRACTICE].orEmpty()
        )
        val preservedTables = preserved.associate { table -> table.tableName to table.rows.associateBy { it.id() } }
        val orderedTables = ordered.associate { table -> table.tableName to table.rows.associateBy { it.id() } }
        // An accepted item survives only if the protection policy left its row identical to the
        // ordered one. A removed target is absent from both tables, so the two nulls compare equal
        // and it survives.
        val survivingAccepted = accepted.filter { item ->
            preservedTables[item.targetType.tableName]?.get(item.targetId) ==
                orderedTables[item.targetType.tableName]?.get(item.targetId)
        }
        return Update(preserved, survivingAccepted, absenceScopes)
    }

    fun committed(update: Update, token: ShopDataScopeToken, version: GoodsStatusSnapshotVersion?) {
        // Nothing is recorded when the update carries neither items nor scopes, and in that case a
        // null version is tolerated.
        if (update.accepted.isNotEmpty() || update.absenceScopes.isNotEmpty()) {
            val availableVersion = requireNotNull(version)
            update.accepted.forEach { item ->
                GoodsStatusSnapshotVersions.record(item, token, availableVersion)
            }
            update.absenceScopes.forEach { (type, goodsId) ->
                GoodsStatusSnapshotVersions.recordAbsence(type, token, availableVersion, goodsId)
            }
        }
    }

    private fun String.goodsStatusTargetType(): GoodsStatusTargetType? =
        GoodsStatusTargetType.entries.firstOrNull { it.tableName == this }

    /**
     * The value's string form must parse to a positive Long, so 12 and "12" give 12, while 0, -3
     * or "x" give null.
     */
    private fun Map<String, Any?>.id(): Long? = this["id"]?.toString()?.toLongOrNull()?.takeIf { it > 0L }
    private fun Map<String, Any?>.requireId(): Long = requireNotNull(id())
    /**
     * The goodsId key takes precedence, and goods_id is read only when goodsId is missing or null.
     */
    private fun Map<String, Any?>.goodsId(): Long? =
        (this["goodsId"] ?: this["goods_id"])?.toString()?.toLongOrNull()?.takeIf { it > 0L }
}
