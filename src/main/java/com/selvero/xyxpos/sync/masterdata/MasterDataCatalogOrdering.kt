/*
 * Keeps a per-shop record, in the core key-value store, of which goods catalog rows and row scopes
 * were applied at which snapshot version, so an older incoming snapshot cannot overwrite newer
 * local catalog rows. capture records every row and scope of a snapshot as applied. prepare merges
 * incoming tables with local and original rows and returns the merged tables plus the row and
 * scope keys that may be recorded. committed takes that Update after the merged tables are written
 * and records only the candidates whose stored data, ignoring status, matches what was prepared.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersion
import com.selvero.xyxpos.core.data.goods.GoodsStatusSnapshotVersions
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.Locale

object MasterDataCatalogOrdering {
    /**
     * Catalog tables are those in the "goods" isolation domain, with goods_inventory left out.
     */
    fun includes(table: String): Boolean =
        table != "goods_inventory" &&
            MasterDataIsolationPolicy.domain(table) == "goods"

    /**
     * tables holds the merged snapshots. candidates maps each table to row identities, each paired
     * with its expected row, or with null when the row is expected to be deleted. scopes maps each
     * table to scope keys that may be recorded once the whole table commits as prepared.
     */
    data class Update(
        val tables:List<MasterDataTableSnapshot>,
        val candidates:Map<String,Map<String,Map<String,Any?>?>>,
        val scopes:Map<String,List<String>>
    )

    private fun number(row:MasterDataPayload,name:String):Long? {
        /**
         * Tries both the snake_case column and its camelCase form, so "goods_id" is also read as
         * "goodsId"; zero and negative values count as missing.
         */
        val property=name.replace("_([a-z])".toRegex()){it.groupValues[1].uppercase(Locale.ROOT)}
        return MasterDataRowValues.long(row,name,property)?.takeIf { it>0 }
    }

    /**
     * Rows of ass_goods_label are identified by "goodsId:labelId", for example "12:5"; other
     * tables use their positive id. A missing part, or an IllegalArgumentException while reading,
     * gives null.
     */
    private fun identity(table:String,row:MasterDataPayload):String? =
        try {
            if (table=="ass_goods_label") {
                val goods=number(row,"goods_id")
                val label=number(row,"label_id")
                if (goods!=null&&label!=null) "$goods:$label" else null
            } else {
                number(row,"id")?.toString()
            }
        } catch (_:IllegalArgumentException) {
            null
        }

    private fun rowKey(table:String,id:String) = "$table:row:$id"

    /**
     * A snapshot without a row selector covers the whole table and gives one "all" key. With a
     * selector it gives one key per selected id, such as "goods_info:absent:GOODS_ID:12".
     */
    private fun scopeKeys(
        table:MasterDataTableSnapshot
    ):List<String> {
        val selector=table.rowSelector
            ?: return listOf("${table.tableName}:absent:all")
        return selector.ids.map {
            "${table.tableName}:absent:${selector.column.name}:$it"
        }
    }

    /**
     * Lists every scope key that could cover this row, in the format scopeKeys produces, so an
     * absence recorded for the whole table or for the row's id, goods id or package id all match.
     */
    private fun absenceKeys(
        table:String,
        row:MasterDataPayload
    ):List<String> = listOf("$table:absent:all")+listOf(
        MasterDataRowSelectorColumn.ID,
        MasterDataRowSelectorColumn.GOODS_ID,
        MasterDataRowSelectorColumn.PACKAGE_ID
    ).mapNotNull { column ->
        number(row,column.databaseColumnName)?.let {
            "$table:absent:${column.name}:$it"
        }
    }

    private fun key(token:ShopDataScopeToken,suffix:String) =
        "goods_catalog_snapshot:${token.shopId}:$suffix"

    // True when a stored version for this key has the same term and a sequence at least as new.
    private fun accepted(
        suffix:String,
        token:ShopDataScopeToken,
        version:GoodsStatusSnapshotVersion
    ):Boolean {
        val raw=CoreDatabaseManager.database.coreKeyValueDao().getByKey(
            key(token,suffix)
        )?.value ?: return false
        return try {
            val value=JSON.parseObject(raw)
            val term=value.getString("term")
            val sequence=value.getLongValue("sequence")
            // A stored value lacking a term or a positive sequence surfaces as an
            // IllegalStateException rather than as "not accepted".
            require(!term.isNullOrBlank() && sequence>0)
            term==version.term && sequence>=version.sequence
        } catch (error:Exception) {
            throw IllegalStateException(
                "GOODS_CATALOG_VERSION_INVALID key=${key(token,suffix)} raw=$raw",
                error
            )
        }
    }

    private fun record(
        suffix:String,
        token:ShopDataScopeToken,
        version:GoodsStatusSnapshotVersion
    ) {
        // An equal or newer sequence in the same term is left in place; anything else is
        // overwritten. With stored A/5, recording A/4 or A/5 writes nothing, while A/6 or B/1
        // replaces it.
        if (accepted(suffix,token,version)) return
        CoreDatabaseManager.database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(key(token,suffix),JSON.toJSONString(version))
        )
    }

    /**
     * Every row of a catalog table needs an identity; otherwise requireNotNull throws partway
     * through, and keys already written stay.
     */
    fun capture(
        tables:List<MasterDataTableSnapshot>,
        token:ShopDataScopeToken,
        version:GoodsStatusSnapshotVersion
    ) {
        tables.filter { includes(it.tableName) }.forEach { table ->
            table.rows.forEach { row ->
                record(
                    rowKey(
                        table.tableName,
                        requireNotNull(identity(table.tableName,row))
                    ),
                    token,
                    version
                )
            }
            scopeKeys(table).forEach { record(it,token,version) }
        }
    }

    fun prepare(
        tables:List<MasterDataTableSnapshot>,
        original:List<MasterDataTableSnapshot>,
        local:List<MasterDataTableSnapshot>,
        token:ShopDataScopeToken,
        version:GoodsStatusSnapshotVersion?
    ):Update {
        // Without catalog tables no version is needed, and the empty candidates make committed
        // return at once.
        if (tables.none { includes(it.tableName) })
            return Update(tables,emptyMap(),emptyMap())
        requireNotNull(version) { "GOODS_CATALOG_VERSION_MISSING" }
        GoodsStatusSnapshotVersions.validate(token,version)
        val localByTable=local.associateBy { it.tableName }
        val originalByTable=original.associateBy { it.tableName }
        val candidates=mutableMapOf<String,MutableMap<String,Map<String,Any?>?>>()
        val scopes=mutableMapOf<String,List<String>>()
        val protected=mutableMapOf<String,MutableSet<Long>>()
        val result=tables.map { table ->
            if (!includes(table.tableName)) return@map table
            val currentById=localByTable[table.tableName]?.rows.orEmpty()
                .associateBy { requireNotNull(identity(table.tableName,it)) }
            val incomingById=table.rows
                .associateBy { requireNotNull(identity(table.tableName,it)) }
            val baseById=originalByTable[table.tableName]?.rows.orEmpty()
                .mapNotNull { row -> identity(table.tableName,row)?.let { it to row } }
                .toMap()
            val entryCandidates=mutableMapOf<String,Map<String,Any?>?>()
            val preserved=mutableListOf<MasterDataPayload>()
            incomingById.forEach { (id,incoming) ->
                val local=currentById[id]
                // An accepted row keeps the local copy; an accepted absence drops a row missing locally.
                val kept=when {
                    // With stored A/5 and incoming A/4 the local row wins, or the row is dropped
                    // if none exists locally; with A/6 the later branches decide.
                    accepted(rowKey(table.tableName,id),token,version) -> local
                    local==null && absenceKeys(table.tableName,incoming).any {
                        accepted(it,token,version)
                    } -> null
                    else -> {
                        // Only incoming rows identical to the original snapshot become candidates,
                        // so a row that changed between original and incoming is written but not
                        // recorded.
                        if (incoming==baseById[id]) entryCandidates[id]=incoming
                        incoming
                    }
                }
                if (kept!=null) preserved.add(kept)
            }
            // Local rows missing from the incoming table are kept when their key is accepted, and
            // their ids are passed to the protection policy; otherwise they become deletion
            // candidates with a null snapshot.
            currentById.forEach { (id,row) ->
                if (!incomingById.containsKey(id)) {
                    if (accepted(rowKey(table.tableName,id),token,version)) {
                        preserved.add(row)
                        number(row,"id")?.let {
                            protected.getOrPut(table.tableName){mutableSetOf()}.add(it)
                        }
                    } else entryCandidates[id]=null
                }
            }
            candidates[table.tableName]=entryCandidates
            // Scope keys are offered only when every original row reaches the incoming table
            // unchanged; an empty original table always qualifies.
            if (originalByTable[table.tableName]?.rows.orEmpty()
                    .all { incomingById[identity(table.tableName,it)]==it })
                scopes[table.tableName]=scopeKeys(table)
            table.copy(rows=preserved)
        }
        val rows=MasterDataCatalogProtectionPolicy.preserveFailedTargets(
            result,
            local,
            emptyList(),
            emptySet(),
            protected["goods_info"].orEmpty(),
            protected["ass_goods_specification"].orEmpty(),
            protected["goods_package"].orEmpty(),
            protected["goods_ingredient"].orEmpty(),
            protected["goods_practice"].orEmpty(),
            protected
        )
        // If the protection policy changed a table's rows, the merged table no longer matches the
        // incoming scope, so that table's scope keys are dropped.
        rows.forEach { table ->
            if (table.rows!=result.first { it.tableName==table.tableName }.rows)
                scopes.remove(table.tableName)
        }
        return Update(
            rows,
            candidates.mapValues { it.value.toMap() },
            scopes
        )
    }

    /**
     * Status is left out of every comparison in committed, so a status-only difference still lets
     * a row or scope be recorded.
     */
    private fun catalogFields(
        row:MasterDataPayload?
    ):Map<String,Any?>? =
        row?.filterKeys { it != "status" }

    fun committed(
        update:Update,
        final:List<MasterDataTableSnapshot>,
        token:ShopDataScopeToken,
        version:GoodsStatusSnapshotVersion?
    ) {
        if (update.candidates.isEmpty())
            return
        requireNotNull(version)
        GoodsStatusSnapshotVersions.validate(token,version)
        final.filter { includes(it.tableName) }.forEach { table ->
            val rows=table.rows.associateBy { requireNotNull(identity(table.tableName,it)) }
            update.candidates[table.tableName].orEmpty()
                .forEach { (id,snapshot) ->
                val current=rows[id]
                // A null snapshot matches only when the row is absent from the final table, so a
                // deletion candidate is recorded once the row is gone.
                if (catalogFields(current)==catalogFields(snapshot)) {
                    record(rowKey(table.tableName,id),token,version)
                }
            }
            // Scope keys are recorded only if the final table, ignoring status, holds exactly the
            // rows prepared in update.tables, no more and no fewer.
            val expected=update.tables.first { it.tableName==table.tableName }
                .rows.associate {
                    requireNotNull(identity(table.tableName,it)) to catalogFields(it)
                }
            val committed=rows.mapValues { catalogFields(it.value) }
            if (committed==expected) {
                update.scopes[table.tableName].orEmpty().forEach {
                    record(it,token,version)
                }
            }
        }
    }
}
