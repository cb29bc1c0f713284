/*
 * Screens incoming shared goods catalogue snapshots row by row before import. When any row fails,
 * it also works out which local goods, packages, specifications, ingredients, practices and
 * dictionary entries must be kept. prepare decodes each row of the tables in decodedTables. It
 * drops rows that fail to decode, lack a primary key or share one, and reports each one through
 * the failed callback. Only when a catalogue or inventory row failed does it call readLocal, map
 * failed rows to their own ids and, for association rows, to their owning goods or package ids
 * through ownerColumns and the local rows. It then passes the filtered snapshots and these id sets
 * to MasterDataCatalogProtectionPolicy.preserveFailedTargets.
 */
package com.selvero.xyxpos.sync.masterdata

import java.util.concurrent.CancellationException

internal object MasterDataCatalogImportPolicy {
    /**
     * Failed ids from these tables are passed on as failedDictionaryIds, grouped by table name.
     */
    private val dictionaryTables = setOf(
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_specification",
        "goods_practice_category",
        "goods_ingredient_category",
    )
    /**
     * Only snapshots of these tables are decoded and checked; a snapshot of any other table is
     * returned unchanged.
     */
    private val decodedTables = setOf(
        "goods_info",
        "goods_package",
        "goods_ingredient",
        "ass_goods_specification",
        "goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_practice",
        "ass_goods_label",
    ) + dictionaryTables
    /**
     * Association tables mapped to the two spellings of their owner id column. Owners from
     * ass_package_goods go into the package set and the rest go into the goods set.
     * ass_goods_label is not listed because its key is the goodsId/labelId pair.
     */
    private val ownerColumns = mapOf(
        "ass_goods_specification" to arrayOf("goodsId", "goods_id"),
        "ass_goods_ingredient" to arrayOf("goodsId", "goods_id"),
        "ass_goods_practice" to arrayOf("goodsId", "goods_id"),
        "ass_package_goods" to arrayOf("packageId", "package_id"),
    )

    /**
     * 逐行校验共享商品目录数据：无法解码、缺少主键或主键重复的行被剔除并回报，
     * 取消异常照常抛出。
     */
    fun prepare(
        incoming: List<MasterDataTableSnapshot>,
        readLocal: () -> List<MasterDataTableSnapshot>,
        shopId: Long,
        failedInventoryRows: List<Map<String, Any?>>,
        confirmedInventoryTargets: Set<Pair<String, Long>>,
        failed: (String, Map<String, Any?>, Exception) -> Unit,
    ): List<MasterDataTableSnapshot> {
        val failedRows = mutableMapOf<String, MutableList<Map<String, Any?>>>()
        val rowFiltered = incoming.map { snapshot ->
            if (snapshot.tableName !in decodedTables) return@map snapshot
            // Keys are counted over the whole snapshot first, so every row sharing a key is
            // rejected, not only the later copies. For example, ids 5, 5 and 7 give duplicateKeys
            // {[5]}, and only the row with 7 is kept. Rows with no key are left out of the count
            // and then fail at requireNotNull.
            val keys = snapshot.rows.mapNotNull { primaryKey(snapshot.tableName, it) }
            val duplicateKeys = keys.groupingBy { it }.eachCount().filterValues { it > 1 }.keys
            val acceptedRows = snapshot.rows.filter { row ->
                try {
                    // The decoded value is thrown away; a decoder matters only by throwing. The
                    // else branch is reached only by ass_goods_specification, because every other
                    // name in decodedTables has its own case.
                    when (snapshot.tableName) {
                        "goods_info" -> MasterDataCatalogRowDecoder.goods(row, shopId)
                        "goods_package" -> MasterDataCatalogRowDecoder.goodsPackage(row, shopId)
                        "goods_ingredient" -> MasterDataCatalogRowDecoder.ingredient(row, shopId)
                        "goods_practice" -> MasterDataCatalogRowDecoder.practice(row, shopId)
                        "ass_goods_ingredient" -> MasterDataCatalogRowDecoder.ingredientRelation(row, shopId)
                        "ass_goods_practice" -> MasterDataCatalogRowDecoder.practiceRelation(row, shopId)
                        "ass_package_goods" -> MasterDataCatalogRowDecoder.packageRelation(row, shopId)
                        "ass_goods_label" -> MasterDataCatalogRowDecoder.labelRelation(row, shopId)
                        "goods_specification" -> MasterDataDictionaryRowDecoder.specification(row, shopId)
                        "goods_practice_category" -> MasterDataDictionaryRowDecoder.practiceCategory(row, shopId)
                        "goods_ingredient_category" -> MasterDataDictionaryRowDecoder.ingredientCategory(row, shopId)
                        "goods_unit" -> MasterDataDictionaryRowDecoder.unit(row, shopId)
                        "goods_category" -> MasterDataDictionaryRowDecoder.category(row, shopId)
                        "goods_label" -> MasterDataDictionaryRowDecoder.label(row, shopId)
                        else -> MasterDataSpecificationRowDecoder.decode(row, shopId)
                    }
                    val key = requireNotNull(primaryKey(snapshot.tableName, row)) {
                        "商品配置缺少主键 table=${snapshot.tableName}"
                    }
                    require(key !in duplicateKeys) {
                        "商品配置包含重复身份 table=${snapshot.tableName} key=$key"
                    }
                    true
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failedRows.getOrPut(snapshot.tableName) { mutableListOf() } += row
                    failed(snapshot.tableName, row, error)
                    false
                }
            }
            snapshot.copy(rows = acceptedRows)
        }
        // With no failed catalogue rows and no failed inventory rows, local data is never read.
        // Failed inventory rows alone still take the path below, with empty id sets.
        if (failedRows.isEmpty() && failedInventoryRows.isEmpty()) return rowFiltered

        // 每条异常记录先恢复自己的主键；失败的关联记录再映射到所属商品/套餐。
        val localTables = readLocal()
        // Label rows are left out because their identity is a pair. The sets are mutable, so the
        // scope step below can add local ids to them in place.
        val affectedIds = failedRows
            .filterKeys { it != "ass_goods_label" }
            .mapValues { entry ->
            entry.value.mapNotNullTo(mutableSetOf()) { row -> id(row, "id") }
        }
        affectedIds.forEach { (table, ids) ->
            val missingPrimaryKey = failedRows.getValue(table).any { row ->
                id(row, "id") == null &&
                    ownerColumns[table]?.let { id(row, *it) } == null
            }
            if (missingPrimaryKey) {
                val incomingTargets = incoming
                    .filter { it.tableName == table }
                val incomingIds = incomingTargets
                    .flatMap { it.rows }
                    .mapNotNull { row -> id(row, "id") }
                    .toSet()
                // 损坏写入缺少可信主键，只能按同表传入快照的作用域把旧本地身份升级为保护键，
                // 本次传入中已出现的身份除外。
                localTables
                    .filter { it.tableName == table }
                    .flatMap { it.rows }
                    .filter { row ->
                        incomingTargets.any { snapshot ->
                            withinScope(
                                row,
                                snapshot.rowSelector,
                            )
                        }
                    }
                    .mapNotNull { row -> id(row, "id") }
                    .filterNotTo(ids) { localId -> localId in incomingIds }
            }
        }
        // Goods and package sets start from the failed rows' own ids and then gain the owners
        // traced from association tables.
        val goodsIds = affectedIds["goods_info"].orEmpty().toMutableSet()
        val packageIds = affectedIds["goods_package"].orEmpty().toMutableSet()
        // Failed association rows add their owner id directly. Rows that carried only an id are
        // traced through the local row with that id. For example, a failed ass_goods_practice row
        // with id 9 and no goodsId, plus a local row with id 9 and goodsId 42, adds 42 to
        // goodsIds.
        ownerColumns.forEach { (table, columns) ->
            (if (table == "ass_package_goods") packageIds else goodsIds)
                .addAll(failedRows[table].orEmpty().mapNotNull { id(it, *columns) })
            val affectedAssociationIds = affectedIds[table].orEmpty()
            localTables
                .filter { it.tableName == table }
                .flatMap { it.rows }
                .filter { row -> id(row, "id") in affectedAssociationIds }
                .mapNotNullTo(if (table == "ass_package_goods") packageIds else goodsIds) { row ->
                    id(row, *columns)
                }
        }
        // 失败的标签关联按商品保护；若有失败行缺少商品 ID，
        // 则保护作用域内、本次传入未再出现的本地标签关联所属商品。
        val failedLabelRows = failedRows["ass_goods_label"].orEmpty()
        // Only positive goodsId values from failed label rows count here.
        val affectedLabelGoodsIds = failedLabelRows.mapNotNullTo(mutableSetOf()) {
            row -> id(row, "goodsId", "goods_id")
        }
        if (failedLabelRows.any { row -> id(row, "goodsId", "goods_id") == null }) {
            val affectedLabelTargets = incoming.filter {
                it.tableName == "ass_goods_label"
            }
            val incomingLabelGoodsIds = affectedLabelTargets
                .flatMap { it.rows }
                .mapNotNullTo(mutableSetOf()) { row -> id(row, "goodsId", "goods_id") }
            localTables
                .filter { it.tableName == "ass_goods_label" }
                .flatMap { it.rows }
                .filter { row ->
                    affectedLabelTargets.any { snapshot ->
                        withinScope(
                            row,
                            snapshot.rowSelector,
                        )
                    }
                }
                .mapNotNullTo(affectedLabelGoodsIds) { row ->
                    id(row, "goodsId", "goods_id")?.takeIf {
                        localId -> localId !in incomingLabelGoodsIds
                    }
                }
        }
        // The same label owner ids go into both sets, so the protection policy receives them
        // whether they name a goods item or a package.
        goodsIds += affectedLabelGoodsIds
        packageIds += affectedLabelGoodsIds
        // Specification, ingredient and practice ids are only the failed rows' own ids plus any
        // scope-added local ids, while goods and package ids also include traced owners.
        return MasterDataCatalogProtectionPolicy.preserveFailedTargets(
            incoming = rowFiltered,
            local = localTables,
            failedRows = failedInventoryRows,
            confirmedTargets = confirmedInventoryTargets,
            failedGoodsIds = goodsIds,
            failedSpecificationIds = affectedIds["ass_goods_specification"].orEmpty(),
            failedPackageIds = packageIds,
            failedIngredientIds = affectedIds["goods_ingredient"].orEmpty(),
            failedPracticeIds = affectedIds["goods_practice"].orEmpty(),
            failedDictionaryIds = affectedIds.filterKeys { it in dictionaryTables },
        )
    }

    /**
     * Label rows are keyed by [goodsId, labelId] and every other table by [id]. A missing or
     * non-positive part gives null, so the row is treated as keyless.
     */
    private fun primaryKey(table: String, row: Map<String, Any?>): List<Long>? =
        if (table == "ass_goods_label") {
            val goodsId = id(row, "goodsId", "goods_id") ?: return null
            val labelId = id(row, "labelId", "label_id") ?: return null
            listOf(goodsId, labelId)
        } else {
            id(row, "id")?.let { listOf(it) }
        }

    // 无选择器时整表都在作用域内；否则按选择器指定的列匹配其 ID 集合。
    private fun withinScope(row: Map<String, Any?>, selector: MasterDataRowSelector?): Boolean {
        if (selector == null) return true
        // A row without the selected column gets a null rowId and is matched against selector.ids
        // as null.
        val rowId = when (selector.column) {
            MasterDataRowSelectorColumn.ID -> id(row, "id")
            MasterDataRowSelectorColumn.GOODS_ID -> id(row, "goodsId", "goods_id")
            MasterDataRowSelectorColumn.PACKAGE_ID -> id(row, "packageId", "package_id")
            MasterDataRowSelectorColumn.USER_ID -> id(row, "userId", "user_id")
        }
        return rowId in selector.ids
    }

    /**
     * Reads either column spelling through MasterDataRowValues.long. Zero, negative values and
     * values that make it throw IllegalArgumentException all become null, so each of them counts
     * as a missing id throughout prepare.
     */
    private fun id(row: Map<String, Any?>, vararg keys: String): Long? =
        try {
            MasterDataRowValues.long(row, *keys)?.takeIf { it > 0L }
        } catch (error: IllegalArgumentException) {
            null
        }
}
