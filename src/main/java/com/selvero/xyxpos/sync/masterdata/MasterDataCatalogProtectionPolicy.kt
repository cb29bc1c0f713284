/*
 * Merges incoming master-data table snapshots with local rows so that rows tied to failed sync
 * targets keep their local version instead of being overwritten. preserveFailedTargets first seeds
 * sets of protected goods, package, ingredient, specification, practice and category ids from the
 * failure inputs. It then spreads protection across category, label, specification, ingredient,
 * practice and package relations until nothing more changes, and swaps protected incoming rows for
 * their local copies within each snapshot's row selector. Finally it restores local rows that kept
 * rows still reference, such as categories and their parents, units, dictionaries and ingredient
 * or practice categories. Every id is read through number, which treats non-positive or unparsable
 * values as missing.
 */
package com.selvero.xyxpos.sync.masterdata

object MasterDataCatalogProtectionPolicy {

    /**
     * Returns one snapshot per incoming snapshot, in the same order, with only its rows replaced.
     * failedRows carry a target id and type, confirmedTargets holds (targetType, id) pairs, and
     * failedDictionaryIds is keyed by table name, e.g. "goods_unit" or "goods_label".
     */
    fun preserveFailedTargets(
        incoming: List<MasterDataTableSnapshot>,
        local: List<MasterDataTableSnapshot>,
        failedRows: List<Map<String, Any?>>,
        confirmedTargets: Set<Pair<String, Long>>,
        failedGoodsIds: Set<Long> = emptySet(),
        failedSpecificationIds: Set<Long> = emptySet(),
        failedPackageIds: Set<Long> = emptySet(),
        failedIngredientIds: Set<Long> = emptySet(),
        failedPracticeIds: Set<Long> = emptySet(),
        failedDictionaryIds: Map<String, Set<Long>> = emptyMap(),
    ): List<MasterDataTableSnapshot> {
        // With nothing failed, the incoming list itself is returned untouched.
        if (
            failedRows.isEmpty() &&
            failedGoodsIds.isEmpty() &&
            failedSpecificationIds.isEmpty() &&
            failedPackageIds.isEmpty() &&
            failedIngredientIds.isEmpty() &&
            failedPracticeIds.isEmpty() &&
            failedDictionaryIds.values.all { it.isEmpty() }
        ) return incoming
        val localRows = local.associate { it.tableName to it.rows }
        val incomingRows = incoming.associate { it.tableName to it.rows }
        // Mutable copies, so the caller's failure sets are never modified while protection grows.
        val protectedGoodsIds = failedGoodsIds.toMutableSet()
        val protectedPackageIds = failedPackageIds.toMutableSet()
        val protectedIngredientIds = failedIngredientIds.toMutableSet()
        val protectedSpecificationIds = failedSpecificationIds.toMutableSet()
        val protectedPracticeIds = failedPracticeIds.toMutableSet()
        val protectedCategoryIds = failedDictionaryIds["goods_category"].orEmpty().toMutableSet()
        // A failed row with a positive target id protects that id by its type. Failures with no
        // usable id are handled by the stock-strategy check below.
        failedRows.forEach { row ->
            val id = number(row, "targetId", "target_id") ?: return@forEach
            protect(
                protectedGoodsIds,
                protectedPackageIds,
                protectedIngredientIds,
                protectedSpecificationIds,
                text(row, "targetType", "target_type"),
                id,
            )
        }
        // Failures without a target id: protect rows newly switched to NORMAL stock that are not confirmed.
        if (failedRows.any { number(it, "targetId", "target_id") == null }) {
            // Pairs each table with the target type string used in confirmedTargets. For example,
            // incoming goods_info id 7 with stockStrategy NORMAL, whose local row is absent or not
            // NORMAL, and without ("GOODS", 7) confirmed, puts 7 into the protected goods. A
            // missing local row gives a null previous strategy, so it counts as newly switched.
            listOf(
                "goods_info" to "GOODS",
                "goods_package" to "PACKAGE",
                "goods_ingredient" to "INGREDIENT",
                "ass_goods_specification" to "SPEC",
            ).forEach { (tableName, targetType) ->
                val localById = localRows[tableName].orEmpty().associateBy { number(it, "id") }
                incomingRows[tableName].orEmpty().forEach { row ->
                    val id = number(row, "id") ?: return@forEach
                    val strategy = text(row, "stockStrategy", "stock_strategy")
                    val previousStrategy = localById[id].orEmpty()
                        .let { text(it, "stockStrategy", "stock_strategy") }
                    if (
                        strategy == "NORMAL" &&
                        previousStrategy != "NORMAL" &&
                        (targetType to id) !in confirmedTargets
                    ) protect(
                        protectedGoodsIds,
                        protectedPackageIds,
                        protectedIngredientIds,
                        protectedSpecificationIds,
                        targetType,
                        id,
                    )
                }
            }
        }
        // Computed once before the loop from the incoming goods_info snapshot. It is used only to
        // decide which members of a protected package must be kept locally.
        val availableGoodIds = availableGoods(incoming, localRows)
        // Spread protection through related rows until the protected sets stop growing.
        do {
            // The sets only grow, so an unchanged total after a pass means no set changed. Each
            // pass can add ids only from rows already present, so the loop ends.
            val currentCount = protectedCount(
                protectedGoodsIds,
                protectedPackageIds,
                protectedIngredientIds,
                protectedSpecificationIds,
                protectedPracticeIds,
                protectedCategoryIds,
            )
            // Protects children of protected categories, one level per pass. Deeper levels are
            // reached on later passes.
            relations(localRows, incomingRows, "goods_category").forEach { row ->
                if (number(row, "pid") in protectedCategoryIds) number(row, "id")?.let(protectedCategoryIds::add)
            }
            // Goods fall under protection through a protected category or a failed unit dictionary
            // id.
            relations(localRows, incomingRows, "goods_info").forEach { row ->
                if (number(row, "categoryId", "category_id") in protectedCategoryIds ||
                    number(row, "unitId", "unit_id") in failedDictionaryIds["goods_unit"].orEmpty()
                ) number(row, "id")?.let(protectedGoodsIds::add)
            }
            relations(localRows, incomingRows, "goods_package").forEach { row ->
                if (number(row, "categoryId", "category_id") in protectedCategoryIds) {
                    number(row, "id")?.let(protectedPackageIds::add)
                }
            }
            relations(localRows, incomingRows, "goods_ingredient").forEach { row ->
                if (number(row, "categoryId", "category_id") in
                    failedDictionaryIds["goods_ingredient_category"].orEmpty()
                ) number(row, "id")?.let(protectedIngredientIds::add)
            }
            relations(localRows, incomingRows, "goods_practice").forEach { row ->
                if (number(row, "categoryId", "category_id") in
                    failedDictionaryIds["goods_practice_category"].orEmpty()
                ) number(row, "id")?.let(protectedPracticeIds::add)
            }
            // A label row's goodsId is added to both the goods and package sets. This matches
            // isProtected, which checks ass_goods_label goodsId against both sets.
            relations(localRows, incomingRows, "ass_goods_label").forEach { row ->
                if (number(row, "labelId", "label_id") in failedDictionaryIds["goods_label"].orEmpty()) {
                    number(row, "goodsId", "goods_id")?.let {
                        protectedGoodsIds += it
                        protectedPackageIds += it
                    }
                }
            }
            // The first check protects the association itself through a failed specification
            // dictionary id. The second check passes protection from a protected association to
            // its goods.
            relations(localRows, incomingRows, "ass_goods_specification").forEach { row ->
                if (number(row, "specificationId", "specification_id") in
                    failedDictionaryIds["goods_specification"].orEmpty()
                ) number(row, "id")?.let(protectedSpecificationIds::add)
                if (number(row, "id") in protectedSpecificationIds) {
                    number(row, "goodsId", "goods_id")?.let(protectedGoodsIds::add)
                }
            }
            relations(localRows, incomingRows, "ass_goods_ingredient").forEach { row ->
                if (number(row, "ingredientId", "ingredient_id") in protectedIngredientIds) {
                    number(row, "goodsId", "goods_id")?.let(protectedGoodsIds::add)
                }
            }
            relations(localRows, incomingRows, "ass_goods_practice").forEach { row ->
                if (number(row, "practiceId", "practice_id") in protectedPracticeIds) {
                    number(row, "goodsId", "goods_id")?.let(protectedGoodsIds::add)
                }
            }
            // relations lists local and incoming rows together, so one association id can appear
            // with different goods. For example, local id 5 has goodsId 10 and incoming id 5 has
            // goodsId 11. If 10 is protected, 11 is protected too, so neither version is lost.
            listOf(
                "ass_goods_specification",
                "ass_goods_practice",
                "ass_goods_ingredient",
            ).forEach { table ->
                relations(localRows, incomingRows, table).filter { number(it, "id") != null }
                    .groupBy { number(it, "id") }.values.forEach { group ->
                        if (group.any { number(it, "goodsId", "goods_id") in protectedGoodsIds }) {
                            protectedGoodsIds += group.mapNotNull { number(it, "goodsId", "goods_id") }
                        }
                    }
            }
            // A package containing any protected goods becomes protected.
            relations(localRows, incomingRows, "ass_package_goods").forEach { row ->
                if (number(row, "goodsId", "goods_id") in protectedGoodsIds) {
                    number(row, "packageId", "package_id")?.let(protectedPackageIds::add)
                }
            }
            // Same grouping as above for package associations: if either version of an association
            // id points at a protected package, every package id in that group is protected.
            relations(localRows, incomingRows, "ass_package_goods").filter { number(it, "id") != null }.groupBy {
                number(it, "id")
            }.values.forEach { group ->
                if (group.any { number(it, "packageId", "package_id") in protectedPackageIds }) {
                    protectedPackageIds += group.mapNotNull { number(it, "packageId", "package_id") }
                }
            }
            // Reads only local membership rows. A protected package's members that the merged
            // goods_info would not contain get protected, so the package keeps its goods.
            localRows["ass_package_goods"].orEmpty().forEach { row ->
                if (number(row, "packageId", "package_id") in protectedPackageIds) {
                    number(row, "goodsId", "goods_id")?.takeIf { it !in availableGoodIds }
                        ?.let(protectedGoodsIds::add)
                }
            }
        } while (currentCount != protectedCount(
                protectedGoodsIds,
                protectedPackageIds,
                protectedIngredientIds,
                protectedSpecificationIds,
                protectedPracticeIds,
                protectedCategoryIds,
            )
        )
        // Final rows per incoming table, in incoming order.
        val resultRows = linkedMapOf<String, MutableList<Map<String, Any?>>>()
        // Despite its name, this maps each table to the local rows it keeps. Keys come from
        // protected rows on either side. Incoming rows with those keys are dropped, and local rows
        // with those keys inside the selector are added. A protected key found only in incoming
        // leaves no row at all. Incoming rows whose key is null are always kept.
        val selectedKeys = incoming.associate { snapshot ->
            snapshot.tableName to relations(localRows, incomingRows, snapshot.tableName)
                .filter { row ->
                    isProtected(
                        protectedGoodsIds,
                        protectedPackageIds,
                        protectedIngredientIds,
                        protectedPracticeIds,
                        protectedCategoryIds,
                        protectedSpecificationIds,
                        failedDictionaryIds,
                        snapshot.tableName,
                        row,
                    )
                }.mapNotNull { rowKey(snapshot.tableName, it) }
                .toSet()
                .let { keys ->
                    localRows[snapshot.tableName].orEmpty().filter {
                        // The ass_goods_label key is the (goodsId, labelId) pair. Every other
                        // table is keyed by id alone.
                        rowKey(snapshot.tableName, it) in keys && inScope(it, snapshot.rowSelector)
                    }.also { selected ->
                        // Protected rows keep their local version instead of the incoming one.
                        resultRows[snapshot.tableName] = (
                            snapshot.rows.filter { rowKey(snapshot.tableName, it) !in keys } + selected
                        ).toMutableList()
                    }
                }
        }
        // Ids that the kept rows reference and that must exist in the result, per table.
        val requiredIds = linkedMapOf<String, MutableSet<Long>>()
        fun require(tableName: String, id: Long?) {
            if (id != null) requiredIds.getOrPut(tableName) { mutableSetOf() }.add(id)
        }
        // Appends local rows with required ids that are absent from the result and inside the
        // table's selector. Tables without an incoming snapshot have no resultRows entry and
        // return early, so the first lookup below only runs for tables present in incoming.
        fun restore(tableName: String) {
            val rows = resultRows[tableName] ?: return
            val present = rows.mapNotNull { number(it, "id") }.toSet()
            val snapshot = incoming.first { it.tableName == tableName }
            rows += localRows[tableName].orEmpty().filter {
                number(it, "id") in requiredIds[tableName].orEmpty() &&
                    number(it, "id") !in present &&
                    inScope(it, snapshot.rowSelector)
            }
        }
        // Every protected category must survive, even if no kept row points at it.
        protectedCategoryIds.forEach { id ->
            require("goods_category", id)
        }
        // Protected local goods need their category and unit rows to remain.
        localRows["goods_info"].orEmpty().filter {
            isProtected(
                protectedGoodsIds,
                protectedPackageIds,
                protectedIngredientIds,
                protectedPracticeIds,
                protectedCategoryIds,
                protectedSpecificationIds,
                failedDictionaryIds,
                "goods_info",
                it,
            )
        }.forEach { row ->
            require("goods_category", number(row, "categoryId", "category_id"))
            require("goods_unit", number(row, "unitId", "unit_id"))
        }
        localRows["goods_package"].orEmpty().filter {
            isProtected(
                protectedGoodsIds,
                protectedPackageIds,
                protectedIngredientIds,
                protectedPracticeIds,
                protectedCategoryIds,
                protectedSpecificationIds,
                failedDictionaryIds,
                "goods_package",
                it,
            )
        }.forEach { row ->
            require("goods_category", number(row, "categoryId", "category_id"))
        }
        // These are the local association rows kept above. The dictionary rows they point to must
        // be present.
        selectedKeys["ass_goods_specification"].orEmpty().forEach { row ->
            require("goods_specification", number(row, "specificationId", "specification_id"))
        }
        selectedKeys["ass_goods_practice"].orEmpty().forEach { row ->
            require("goods_practice", number(row, "practiceId", "practice_id"))
        }
        selectedKeys["ass_goods_ingredient"].orEmpty().forEach { row ->
            require("goods_ingredient", number(row, "ingredientId", "ingredient_id"))
        }
        selectedKeys["ass_goods_label"].orEmpty().forEach { row ->
            require("goods_label", number(row, "labelId", "label_id"))
        }
        // Restores every table with requirements. goods_category parents and ingredient or
        // practice categories still need the passes below.
        requiredIds.keys.toList().forEach(::restore)
        // Pull in parent categories until the required category set is closed.
        do {
            // Walks up the parent chain. For example, with 3→pid 2 and 2→pid 1 and 3 required, the
            // passes add 2, then 1, then stop when the count holds. Only categories actually
            // present in resultRows contribute their pid.
            val beforeCategoryCount = requiredIds["goods_category"].orEmpty().size
            resultRows["goods_category"].orEmpty()
                .filter { number(it, "id") in requiredIds["goods_category"].orEmpty() }
                .forEach { require("goods_category", number(it, "pid")) }
            restore("goods_category")
        } while (beforeCategoryCount != requiredIds["goods_category"].orEmpty().size)
        // Runs after the restore above, so ingredient and practice rows restored as required also
        // pull in their category.
        listOf(
            "goods_ingredient" to "goods_ingredient_category",
            "goods_practice" to "goods_practice_category",
        ).forEach { (dependent, category) ->
            resultRows[dependent].orEmpty().filter {
                number(it, "id") in requiredIds[dependent].orEmpty() ||
                    isProtected(
                    protectedGoodsIds,
                    protectedPackageIds,
                    protectedIngredientIds,
                    protectedPracticeIds,
                    protectedCategoryIds,
                    protectedSpecificationIds,
                    failedDictionaryIds,
                    dependent,
                    it,
                )
            }.forEach { require(category, number(it, "categoryId", "category_id")) }
            restore(category)
        }
        // getValue cannot miss here, because the selection step wrote an entry for every incoming
        // table. copy keeps each snapshot's selector and other fields.
        return incoming.map { snapshot ->
            snapshot.copy(rows = resultRows.getValue(snapshot.tableName))
        }
    }

    /**
     * Local rows first, then incoming. The same id can appear twice, which the grouping steps rely
     * on.
     */
    private fun relations(
        localRows: Map<String, List<Map<String, Any?>>>,
        incomingRows: Map<String, List<Map<String, Any?>>>,
        tableName: String,
    ): List<Map<String, Any?>> =
        localRows[tableName].orEmpty() + incomingRows[tableName].orEmpty()

    /**
     * A missing or unrecognised target type protects the id as goods, package, ingredient and
     * specification at once.
     */
    private fun protect(
        goods: MutableSet<Long>,
        packages: MutableSet<Long>,
        ingredients: MutableSet<Long>,
        specifications: MutableSet<Long>,
        targetType: String?,
        id: Long,
    ) {
        when (targetType) {
            "PACKAGE" -> packages += id
            "INGREDIENT" -> ingredients += id
            "SPEC" -> specifications += id
            "GOODS" -> goods += id
            else -> {
                goods += id
                packages += id
                ingredients += id
                specifications += id
            }
        }
    }

    /**
     * Goods ids that exist after merging. With no incoming goods_info, these are all local goods.
     * Otherwise they are the incoming rows plus local rows outside the selector, which the
     * snapshot does not replace. For example, with selector ID {1, 2}, local 1, 2, 3 and incoming
     * 1, the result is {1, 3}.
     */
    private fun availableGoods(
        incoming: List<MasterDataTableSnapshot>,
        local: Map<String, List<Map<String, Any?>>>,
    ): Set<Long> {
        val goodsInfo = incoming.firstOrNull { it.tableName == "goods_info" }
            ?: return local["goods_info"].orEmpty().mapNotNull { number(it, "id") }.toSet()
        return (
            goodsInfo.rows +
                local["goods_info"].orEmpty().filter { !inScope(it, goodsInfo.rowSelector) }
            ).mapNotNull { number(it, "id") }.toSet()
    }

    /**
     * Total size of all protected sets, used only to detect when a pass adds nothing.
     */
    private fun protectedCount(vararg values: Set<Long>): Int =
        values.sumOf { it.size }

    /**
     * Decides protection per table. Association tables follow their goods or package;
     * ass_goods_specification also matches a protected association id. Any other table is treated
     * as a dictionary and checked against failedDictionaryIds for its name.
     */
    private fun isProtected(
        goods: Set<Long>,
        packages: Set<Long>,
        ingredients: Set<Long>,
        practices: Set<Long>,
        categories: Set<Long>,
        specifications: Set<Long>,
        dictionaries: Map<String, Set<Long>>,
        tableName: String,
        row: Map<String, Any?>,
    ): Boolean = when (tableName) {
        "ass_package_goods" -> number(row, "packageId", "package_id") in packages
        "goods_category" -> number(row, "id") in categories
        "ass_goods_practice" -> number(row, "goodsId", "goods_id") in goods
        "ass_goods_label" -> number(row, "goodsId", "goods_id") in goods ||
            number(row, "goodsId", "goods_id") in packages
        "ass_goods_specification" -> number(row, "goodsId", "goods_id") in goods ||
            number(row, "id") in specifications
        "ass_goods_ingredient" -> number(row, "goodsId", "goods_id") in goods
        "goods_info" -> number(row, "id") in goods
        "goods_practice" -> number(row, "id") in practices
        "goods_package" -> number(row, "id") in packages
        "goods_ingredient" -> number(row, "id") in ingredients
        else -> number(row, "id") in dictionaries[tableName].orEmpty()
    }

    /**
     * Returns null when any key part is missing. Such rows can never be selected or replaced.
     */
    private fun rowKey(tableName: String, row: Map<String, Any?>): List<Long>? {
        return when (tableName) {
            "ass_goods_label" -> listOf(
                number(row, "goodsId", "goods_id") ?: return null,
                number(row, "labelId", "label_id") ?: return null,
            )
            else -> listOf(number(row, "id") ?: return null)
        }
    }

    /**
     * A null selector means the snapshot covers the whole table. Otherwise a row is in scope only
     * when its selected column holds one of the selector ids.
     */
    private fun inScope(
        row: Map<String, Any?>,
        rowSelector: MasterDataRowSelector?,
    ): Boolean {
        if (rowSelector == null) return true
        val value = when (rowSelector.column) {
            MasterDataRowSelectorColumn.ID -> number(row, "id")
            MasterDataRowSelectorColumn.GOODS_ID -> number(row, "goodsId", "goods_id")
            MasterDataRowSelectorColumn.PACKAGE_ID -> number(row, "packageId", "package_id")
            MasterDataRowSelectorColumn.USER_ID -> number(row, "userId", "user_id")
        }
        return value in rowSelector.ids
    }

    /**
     * Takes the first key with a non-null value, in argument order, as a string.
     */
    private fun text(
        row: Map<String, Any?>,
        vararg keys: String,
    ): String? =
        keys.firstNotNullOfOrNull { key -> row[key]?.toString() }

    /**
     * Zero, negative and unparsable values all become null. An id of 0 therefore counts as missing
     * everywhere in this policy.
     */
    private fun number(
        row: Map<String, Any?>,
        vararg keys: String,
    ): Long? =
        try {
            MasterDataRowValues.long(row, *keys)?.takeIf { it > 0 }
        } catch (e: IllegalArgumentException) {
            null
        }
}
