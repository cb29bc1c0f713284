/*
 * Validates, before goods rows are written, that rows belong to the given shop by reading existing
 * tables through the Room database's SQLite helper. requireReferencedData checks that each id
 * referenced by a relation row exists in its target table with dept_id equal to the shop.
 * requireSameOwners checks that rows already stored under the written ids carry that shop's
 * dept_id and, for relation rows, the same parent id. Both map entity classes to table names,
 * group by table, query in batches, and throw on any mismatch, so returning normally means every
 * check passed.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

internal object GoodsRowOwnership {
    fun requireReferencedData(
        database: CoreRoomDatabase,
        shopId: Long,
        items: List<Any>,
    ) {
        // Only the five relation types are accepted; any other item throws IllegalStateException
        // while mapping, before any query runs.
        val references = items.map { item ->
            when (item) {
                is AssGoodsSpecificationEntity -> Reference("goods_specification", item.specificationId, item)
                is AssGoodsPracticeEntity -> Reference("goods_practice", item.practiceId, item)
                is AssGoodsIngredientEntity -> Reference("goods_ingredient", item.ingredientId, item)
                is AssGoodsLabelEntity -> Reference("goods_label", item.labelId, item)
                is AssPackageGoodsEntity -> Reference("goods_info", item.goodsId, item)
                else -> error("未登记的商品关系类型 ${item::class.java.name}")
            }
        }
        references.groupBy { it.table }.forEach { (table, tableReferences) ->
            val ids = tableReferences.mapNotNull { it.id }.distinct()
            // Ids found for this shop are collected across all chunks of one table, so each
            // reference is judged against every batch.
            val ownedIds = mutableSetOf<Long>()
            // 按 300 分批查询，控制单条语句的绑定参数数量。
            ids.chunked(READ_BATCH_SIZE).forEach { chunk ->
                database.openHelper.readableDatabase.query(
                    "SELECT id FROM `$table` WHERE dept_id = ? AND id IN (${chunk.joinToString { "?" }})",
                    (listOf(shopId) + chunk).toTypedArray(),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        ownedIds += cursor.getLong(0)
                    }
                }
            }
            // A null id, or an id with no row for this shop, throws IllegalArgumentException
            // naming the item; duplicate references are each checked against the same set.
            tableReferences.forEach { reference ->
                require(reference.id != null && reference.id in ownedIds) {
                    "商品关系引用的正式资料缺失 row=${reference.item}"
                }
            }
        }
    }

    /**
     * Labels are keyed by the goods id and label id together, so they are checked separately;
     * every other item is checked by table and id.
     */
    fun requireSameOwners(database: CoreRoomDatabase, shopId: Long, items: List<Any>) {
        val labels = items.filterIsInstance<AssGoodsLabelEntity>()
        requireLabelOwners(database, shopId, labels)
        val owned = items
            .filterNot { it is AssGoodsLabelEntity }
            .map(::ownership)
        owned.groupBy { it.table }.forEach { (table, rows) ->
            rows.forEach {
                // Every non-label row must already carry a positive id, checked before any query
                // for that table.
                require(it.id > 0) { "商品主键无效 table=$table id=${it.id}" }
            }
            val rowById = rows.groupBy { it.id }
            // ownership gives each table a fixed parent column or none, so the first row decides
            // the select list for all rows of that table.
            val parentColumn = rows.first().parent?.first
            val columns = if (parentColumn == null) "id, dept_id" else "id, dept_id, `$parentColumn`"
            // Ids with no stored row return nothing and pass, so only rows already in the table
            // are compared; for example, 450 distinct ids run as two queries of 300 and 150.
            rowById.keys.toList().chunked(READ_BATCH_SIZE).forEach { chunk ->
                database.openHelper.readableDatabase.query(
                    "SELECT $columns FROM `$table` WHERE id IN (${chunk.joinToString { "?" }})",
                    chunk.toTypedArray(),
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(0)
                        // A null or different dept_id throws for the first such row the cursor
                        // reaches.
                        require(!cursor.isNull(1) && cursor.getLong(1) == shopId) {
                            "商品主键属于其它店铺 table=$table id=$id"
                        }
                        // Duplicate items sharing one id are each compared with the stored parent
                        // column at index 2.
                        rowById.getValue(id).forEach { row ->
                            row.parent?.let { parent ->
                                require(!cursor.isNull(2) && cursor.getLong(2) == parent.second) {
                                    "商品关系父项冲突 table=$table id=$id parent=$parent"
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun requireLabelOwners(
        database: CoreRoomDatabase,
        shopId: Long,
        labels: List<AssGoodsLabelEntity>,
    ) {
        // Each pair binds two arguments, so 150 pairs give 300 parameters per query, the same
        // ceiling as READ_BATCH_SIZE.
        labels.map { it.goodsId to it.labelId }.distinct().chunked(150).forEach { chunk ->
            val where = chunk.joinToString(" OR ") { "(goods_id = ? AND label_id = ?)" }
            val args = chunk.flatMap { listOf(it.first, it.second) }.toTypedArray()
            database.openHelper.readableDatabase.query(
                "SELECT goods_id, label_id, dept_id FROM ass_goods_label WHERE $where",
                args,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    require(!cursor.isNull(2) && cursor.getLong(2) == shopId) {
                        "商品标签关系主键属于其它店铺 goodsId=${cursor.getLong(0)} labelId=${cursor.getLong(1)}"
                    }
                }
            }
        }
    }

    /**
     * Package relations need a non-null packageId; requireNotNull throws IllegalArgumentException
     * otherwise.
     */
    private fun ownership(item: Any): Ownership = when (item) {
        is GoodsInfoEntity -> Ownership("goods_info", item.id)
        is GoodsPackageEntity -> Ownership("goods_package", item.id)
        is GoodsLabelEntity -> Ownership("goods_label", item.id)
        is GoodsSpecificationEntity -> Ownership("goods_specification", item.id)
        is GoodsPracticeCategoryEntity -> Ownership("goods_practice_category", item.id)
        is GoodsPracticeEntity -> Ownership("goods_practice", item.id)
        is GoodsIngredientCategoryEntity -> Ownership("goods_ingredient_category", item.id)
        is GoodsIngredientEntity -> Ownership("goods_ingredient", item.id)
        is AssGoodsSpecificationEntity -> Ownership(
            "ass_goods_specification",
            item.id,
            "goods_id" to item.goodsId,
        )
        is AssGoodsPracticeEntity -> Ownership(
            "ass_goods_practice",
            item.id,
            "goods_id" to item.goodsId,
        )
        is AssGoodsIngredientEntity -> Ownership(
            "ass_goods_ingredient",
            item.id,
            "goods_id" to item.goodsId,
        )
        is AssPackageGoodsEntity -> Ownership(
            "ass_package_goods",
            item.id,
            "package_id" to requireNotNull(item.packageId),
        )
        else -> error("未登记的商品写入类型 ${item::class.java.name}")
    }

    private data class Ownership(
        val table: String,
        val id: Long,
        val parent: Pair<String, Long>? = null,
    )

    private data class Reference(
        val table: String,
        val id: Long?,
        val item: Any,
    )

    private const val READ_BATCH_SIZE = 300
}
