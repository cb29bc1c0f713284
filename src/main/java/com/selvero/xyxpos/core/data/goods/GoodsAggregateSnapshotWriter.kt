/*
 * Writes one goods aggregate payload into the local store as a series of independent steps. Each
 * step runs through step, so a failure is logged, kept in failures and marks the affected Rows
 * incomplete instead of aborting the rest. apply first reads and upserts the standalone
 * master-data fields, then groups goods and package rows by id and attaches relation rows to their
 * parents. It rejects parents that share a relation id, then writes each parent. Deletion runs
 * last and only for collections that were present and stayed complete: packages, then goods, then
 * standalone fields in reverse order.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * 把商品聚合快照写入本地。
 *
 * 按字段拆成明确的 upsert/delete 操作逐步执行；单步失败只记录到 failures 并把对应集合标记为不完整，
 * 不完整的集合不做删除清理。
 */
class GoodsAggregateSnapshotWriter(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken
) {
    /**
     * Sums the rowCount of every result passed to accept, covering upserts, deletions and cleanup
     * passes; nothing resets it, so a reused writer keeps counting.
     */
    var rowCount = 0
        private set
    /**
     * Holds both exceptions caught by step and failures reported inside GoodsInfoManager results;
     * a non-empty list after apply means some part was skipped or only partly written.
     */
    val failures = mutableListOf<Exception>()
    /**
     * Passed unchanged as the batch number to every GoodsInfoManager call made here.
     */
    private val batchNo = "goods-aggregate"

    /**
     * One collected field. values holds the raw rows from all sources, and present becomes true
     * once any source had the key. complete drops to false on any failed step or result, which
     * later blocks deletion for that collection.
     */
    private class Rows(
        val values: MutableList<Any> = mutableListOf(),
        var present: Boolean = false,
        var complete: Boolean = true
    )

    /**
     * Returns true only when the action and both scope checks pass. Any other Exception is logged
     * with the context, appended to failures and turned into false, so the caller can mark its
     * Rows incomplete. Nested steps each record their own failure while the outer step carries on.
     */
    fun step(context: String, action: () -> Unit): Boolean {
        return try {
            ShopDataScope.requireUnchanged(token)
            action()
            // 动作前后都校验店铺作用域未变化，避免切换店铺后继续写入旧店铺数据。
            ShopDataScope.requireUnchanged(token)
            true
        } catch (error: CancellationException) {
            // Cancellation is rethrown instead of recorded, so it leaves apply rather than being
            // counted as a data failure.
            throw error
        } catch (error: Exception) {
            CoreLogger.e("GoodsInfoManager", "商品聚合失败 shopId=${token.shopId} $context", error)
            failures += error
            // Checked again after a failure, so an exception thrown here propagates out of step
            // instead of returning false.
            ShopDataScope.requireUnchanged(token)
            false
        }
    }

    /**
     * Returns true only when the result carried no failures; its failures are appended and its
     * rowCount added either way.
     */
    private fun accept(result: GoodsInfoApplyResult): Boolean {
        rowCount += result.rowCount
        failures.addAll(result.failures)
        return result.failures.isEmpty()
    }

    /**
     * Standalone fields are upserted before goods and packages, and every deletion runs only after
     * all upserts. supplementItemsFromPackages has an effect only when the payload has no
     * goodsInfoList.
     */
    fun apply(body: JSONObject, supplementItemsFromPackages: Boolean = true) {
        val typeInfo = objectPart(body, "typeInfo")
        val suppliesInfo = objectPart(body, "suppliesInfo")
        // Without a goodsInfo key, fields are read from the top-level body. A goodsInfo key whose
        // value is not an object becomes an empty object, so nothing is read from either place.
        // For example, {"goodsInfoList":[...]} is read from body, while
        // {"goodsInfo":5,"goodsInfoList":[...]} yields no goods rows.
        val goodsInfo = objectPart(body, "goodsInfo") ?: if ("goodsInfo" in body) JSONObject() else body
        // Same rule for packages; when body is used, goodsPackages and goodsPackagesStandalone are
        // both read from it.
        val packageInfo = objectPart(body, "packageInfo") ?: if ("packageInfo" in body) JSONObject() else body

        // 每个可选字段一旦出现就是其领域主数据的完整页面；缺失只表示无更新，不能当删除处理。
        val standalone = linkedMapOf(
            "goodsCategories" to read(typeInfo to "goodsCategories", body to "goodsCategories"),
            "goodsUnits" to read(typeInfo to "units", body to "goodsUnits"),
            "labels" to read(typeInfo to "labels", body to "labels"),
            "practiceCategories" to read(typeInfo to "practiceCategories", body to "practiceCategories"),
            "ingredientCategories" to read(typeInfo to "ingredientCategories", body to "ingredientCategories"),
            "goodsSpecifications" to read(suppliesInfo to "goodsSpecifications", body to "goodsSpecifications"),
            "goodsPractices" to read(suppliesInfo to "goodsPractices", body to "goodsPractices"),
            "goodsIngredients" to read(suppliesInfo to "goodsIngredients", body to "goodsIngredients")
        )
        standalone.forEach { (field, rows) ->
            // 字段存在时先写入该字段的全部行。
            if (rows.present && !step("upsert field=$field") {
                // A thrown step and a result with failures both mark the field incomplete: its
                // rows stay upserted, but its deleteMissing cleanup is skipped.
                if (!accept(GoodsInfoManager.applyRemoteStandalonePayload(
                        JSONArray(rows.values),
                        field,
                        batchNo,
                        token,
                        publishChanges = false
                    ))
                ) rows.complete = false
            }) rows.complete = false
        }

        val goodsRows = read(goodsInfo to "goodsInfoList")
        // Rows from packageInfo come first; rows from goodsPackagesStandalone are appended after,
        // minus any equal to an earlier row.
        val packageRows = read(packageInfo to "goodsPackages", body to "goodsPackagesStandalone")
        val goodsGroups = groups(goodsRows, "goods")
        val packageGroups = groups(packageRows, "package")
        // One Rows per relation field key, read only from goodsInfo.
        val goodsRelations = SingleGoodsPayload.relationReferences.keys.associateWith { field ->
            read(goodsInfo to field)
        }
        // Non-object rows are not removed here; they fail later in relationsByParent.
        val standalonePackageRelations = read(packageInfo to "assPackageGoodsList")
        // 缺少 packageId 的套餐关系无法归属父套餐，记录日志后剔除。
        standalonePackageRelations.values.removeAll { raw ->
            val invalid = raw is JSONObject && raw["packageId"] == null
            if (invalid) {
                CoreLogger.i(
                    "GoodsInfoManager",
                    "未绑定套餐关系不参与同步 shopId=${token.shopId} raw=${
                        JSON.toJSONString(raw, SerializerFeature.WriteMapNullValue)
                    }"
                )
            }
            invalid
        }
        val goodsChildrenByParent = goodsRelations.mapValues { (field, rows) ->
            // 按父商品 goodsId 分组各字段的关系行。
            relationsByParent(rows, "goodsId", field)
        }
        val packageChildrenByParent = relationsByParent(
            standalonePackageRelations,
            "packageId",
            "assPackageGoodsList"
        )
        // Combines the standalone package relations with each package row's own
        // assPackageGoodsList; used only for the goods supplement below.
        val packageRelationValues = standalonePackageRelations.values +
            packageRows.values.flatMap { package_ ->
                (package_ as? JSONObject)?.get("assPackageGoodsList") as? JSONArray ?: emptyList<Any>()
            }
        // putIfAbsent keeps the first nested copy of a goods id, ignores later ones and never
        // replaces a group already present.
        if (supplementItemsFromPackages && !goodsRows.present) packageRelationValues.forEach { packageValue ->
            // 本轮没有菜品列表时，用套餐关系内嵌的菜品行补充分组。
            val goodsValue = (packageValue as? JSONObject)?.get("goodsInfo") ?: return@forEach
            val fallbackId = rawId(goodsValue)
            // The step only records the failure; it marks no Rows incomplete.
            if (fallbackId == null) step("nested goods raw=${JSON.toJSONString(goodsValue)}") {
                throw IllegalStateException("套餐内菜品身份无效")
            }
            else goodsGroups.putIfAbsent(fallbackId, mutableListOf(goodsValue))
        }
        // Collects every parent goodsId named by any relation field. Backfill happens only when
        // goodsInfoList is absent. With the list present, a missing parent is an error that marks
        // goods incomplete and so cancels goods cleanup.
        goodsChildrenByParent.values.flatMap { it.keys }.distinct()
            .filterNot { it in goodsGroups }.forEach { goodsId ->
                // 关系行的父商品不在本轮分组中时从本地库回填父行；本轮带菜品列表时视为错误。
                if (!step("relations goodsId=$goodsId") {
                    if (goodsRows.present) throw IllegalArgumentException(
                        "关系父项不在本轮完整菜品列表 goodsId=$goodsId"
                    )
                    val parent = database.goodsInfoDao().getById(goodsId, token.shopId)
                        ?: throw IllegalArgumentException("商品关系父项不存在 goodsId=$goodsId")
                    // The stored entity is converted to JSON so it merges like an incoming row.
                    goodsGroups[goodsId] = mutableListOf(JSON.toJSON(parent))
                }) goodsRows.complete = false
            }
        packageChildrenByParent.keys.filterNot { it in packageGroups }.forEach { packageId ->
            // 关系行的父套餐不在本轮分组中时从本地库回填父行；本轮带套餐列表时视为错误。
            if (!step("relations packageId=$packageId") {
                if (packageRows.present) throw IllegalArgumentException(
                    "关系父项不在本轮完整套餐列表 packageId=$packageId"
                )
                val parent = database.goodsPackageDao().getById(packageId, token.shopId)
                    ?: throw IllegalArgumentException("套餐关系父项不存在 packageId=$packageId")
                packageGroups[packageId] = mutableListOf(JSON.toJSON(parent))
            }) packageRows.complete = false
        }

        // 同一关系主键被多个父项引用时视为源矛盾，相关父项整体拒绝，不按输入顺序决定胜者。
        val conflictingGoodsRelations = conflictingOwners(
            goodsGroups,
            goodsRelations,
            goodsChildrenByParent
        )
        // Returns parent ids, so every package sharing an assPackageGoodsList id is rejected
        // below.
        val conflictingPackageRelations = conflictingOwners(
            packageGroups,
            mapOf("assPackageGoodsList" to standalonePackageRelations),
            mapOf("assPackageGoodsList" to packageChildrenByParent)
        )

        goodsGroups.forEach { (goodsId, copies) ->
            if (!step("goodsId=$goodsId raw=${JSON.toJSONString(copies)}") {
                // 同一复合主键只能对应一个最终父项；输入顺序不得制造争胜。
                if (goodsId in conflictingGoodsRelations) throw IllegalArgumentException(
                    "关系主键跨商品冲突 goodsId=$goodsId"
                )
                // 重复的商品行除关系字段外必须完全相同。
                val merged = mergeCopies(copies, SingleGoodsPayload.relationReferences.keys)
                // When a field page is incomplete and has no rows for this goods, the field is
                // left as the goods row sent it. Otherwise it is rewritten from the row's own
                // relations plus the page rows.
                goodsRelations.forEach { (field, rows) ->
                    if (rows.present && (rows.complete || goodsId in goodsChildrenByParent.getValue(field))) {
                        // 字段页完整或含该商品的关系时，把字段页中的关系行追加到商品自带的关系之后。
                        val children = goodsChildrenByParent.getValue(field)[goodsId].orEmpty()
                        merged[field] = JSONArray(SingleGoodsPayload.relations(merged[field], field) + children)
                    }
                }
                // A failed write marks the goods collection incomplete, so one bad goods row
                // cancels goods cleanup.
                if (!accept(GoodsInfoManager.applyRemoteSingleGoods(merged, goodsId, batchNo, publishChanges = false))) {
                    goodsRows.complete = false
                }
            }) goodsRows.complete = false
        }

        packageGroups.forEach { (packageId, copies) ->
            if (!step("packageId=$packageId raw=${JSON.toJSONString(copies)}") {
                // 同一套餐关系主键归属多个套餐时拒绝该套餐，不由输入顺序决定胜者。
                if (packageId in conflictingPackageRelations) throw IllegalArgumentException(
                    "关系主键跨套餐冲突 packageId=$packageId"
                )
                // Only assPackageGoodsList is treated as a relation field for packages, so copies
                // differing in any other field fail the merge.
                val merged = mergeCopies(copies, setOf("assPackageGoodsList"))
                if (standalonePackageRelations.present &&
                    (standalonePackageRelations.complete || packageId in packageChildrenByParent)
                ) {
                    // 套餐关系字段页完整或含该套餐的关系时，把其中的关系行追加到套餐自带的关系之后。
                    merged["assPackageGoodsList"] = JSONArray(
                        SingleGoodsPayload.relations(merged["assPackageGoodsList"], "assPackageGoodsList") +
                            packageChildrenByParent[packageId].orEmpty()
                    )
                }
                if (!accept(GoodsInfoManager.applyRemoteSinglePackage(merged, packageId, batchNo, publishChanges = false))) {
                    packageRows.complete = false
                }
            }) packageRows.complete = false
        }

        // 只有套餐是整批完整页面才能删除未出现的套餐；不完整时缺省不是删除语义。
        if (packageRows.present && packageRows.complete) step("cleanup packages") {
            // retained comes from the incoming package rows. Each deletion is its own step, so one
            // failed delete is recorded but does not stop the others or the later goods cleanup.
            val retained = packageRows.values.mapNotNull(::rawId).toSet()
            database.goodsPackageDao().getAll(token.shopId).filterNot { it.id in retained }.forEach { old ->
                step("delete packageId=${old.id}") {
                    accept(GoodsInfoManager.deleteSinglePackage(old.id, batchNo, publishChanges = false))
                }
            }
        }

        // 商品同理；本轮分组中的商品和仍被套餐引用的菜品不删除。
        if (goodsRows.present && goodsRows.complete) step("cleanup goods") {
            // Package cleanup has already run, so the reference check below reads package-goods
            // relations as left after those deletions.
            val retained = goodsRows.values.mapNotNull(::rawId).toSet()
            database.goodsInfoDao().getAll(token.shopId)
                .filter { it.id !in retained && it.id !in goodsGroups }
                .forEach { old ->
                    step("delete goodsId=${old.id}") {
                        // A goods still referenced by a package-goods relation row is kept, and
                        // the refusal is recorded as a failure.
                        if (database.assPackageGoodsDao().getByGoodsIds(listOf(old.id), token.shopId).isNotEmpty())
                            throw IllegalArgumentException("保留的套餐仍引用菜品 id=${old.id}")
                        accept(GoodsInfoManager.deleteSingleGoods(old.id, batchNo, publishChanges = false))
                    }
                }
        }

        // 最后按逆序对完整的独立字段执行清理。
        standalone.entries.reversed().forEach { (field, rows) ->
            if (rows.present && rows.complete) step("cleanup field=$field") {
                // Re-sends the full page with deleteMissing = true, after goods and packages, in
                // reverse upsert order; the earlier upsert pass did not set deleteMissing.
                accept(GoodsInfoManager.applyRemoteStandalonePayload(
                    JSONArray(rows.values), field, batchNo, token,
                    publishChanges = false,
                    deleteMissing = true
                ))
            }
        }
    }

    /**
     * Returns null when the key is absent or its value is not an object; the second case is also
     * recorded as a failure. value is a local var because the lambda given to step cannot return
     * it.
     */
    private fun objectPart(body: JSONObject, key: String): JSONObject? =
        if (key !in body) null else {
            var value: JSONObject? = null
            step("source=$key raw=${JSON.toJSONString(body[key])}") {
                value = body[key] as? JSONObject
                    ?: throw IllegalStateException("商品来源不是对象 field=$key")
            }
            value
        }

    /**
     * Sources are read in order, and present is set before the type check, so a non-array value
     * counts as present but incomplete. Dedup compares only against earlier sources:
     * typeInfo.units [a,b] plus body goodsUnits [b,c] gives [a,b,c], while [a,a] from one source
     * stays [a,a].
     */
    private fun read(vararg sources: Pair<JSONObject?, String>): Rows {
        val rows = Rows()
        sources.forEach { (object_, field) ->
            if (object_?.containsKey(field) == true) {
                rows.present = true
                if (!step("field=$field raw=${JSON.toJSONString(object_[field])}") {
                    val source = object_[field] as? JSONArray
                        ?: throw IllegalStateException("商品列表不是数组 field=$field")
                    // 跨来源去重：只追加此前来源中未出现过的行。
                    val known = rows.values.toList()
                    rows.values.addAll(source.filterNot { it in known })
                }) rows.complete = false
            }
        }
        return rows
    }

    /**
     * Groups rows by rawId. A row without a positive id is left out and marks its Rows incomplete.
     * Rows sharing an id become several copies in one group for mergeCopies.
     */
    private fun groups(rows: Rows, name: String): MutableMap<Long, MutableList<Any>> {
        val result = mutableMapOf<Long, MutableList<Any>>()
        rows.values.forEach { value ->
            if (!step("group=$name raw=${JSON.toJSONString(value)}") {
                val id = rawId(value) ?: throw IllegalArgumentException("商品聚合主键无效 group=$name")
                result.getOrPut(id) { mutableListOf() } += value
            }) rows.complete = false
        }
        return result
    }

    /**
     * Groups rows under the id that requirePositive returns for the parent column; rows that fail
     * drop out and mark the Rows incomplete.
     */
    private fun relationsByParent(
        rows: Rows,
        parent: String,
        field: String
    ): MutableMap<Long, MutableList<JSONObject>> {
        val result = mutableMapOf<Long, MutableList<JSONObject>>()
        rows.values.forEach { value ->
            if (!step("relation=$field raw=${JSON.toJSONString(value)}") {
                val relation = value as? JSONObject
                    ?: throw IllegalStateException("商品关系行不是对象")
                val parentId = SingleGoodsPayload.requirePositive(relation, parent)
                result.getOrPut(parentId) { mutableListOf() } += relation
            }) {
                rows.complete = false
            }
        }
        return result
    }

    /**
     * Accepts any id whose string form parses as a positive Long: 12 or "12" gives 12, while 0,
     * -3, "abc" or 3.5 give null.
     */
    private fun rawId(raw: Any?): Long? =
        (raw as? JSONObject)?.get("id")?.toString()?.toLongOrNull()?.takeIf { it > 0 }

    /**
     * Copies must agree on everything except the relation fields, or the merge throws. For copies
     * {id:5,name:A,rel:[r1]} and {id:5,name:A,rel:[r2]}, the result is {id:5,name:A,rel:[r1,r2]}.
     * A relation field missing from every copy stays absent.
     */
    private fun mergeCopies(copies: List<Any>, relationFields: Set<String>): JSONObject {
        val objects = copies.map { it as? JSONObject ?: throw IllegalStateException("商品行不是对象") }
        objects.forEach { SingleGoodsPayload.requireIdentity(it) }
        val mainCopies = objects.map { source ->
            JSONObject(HashMap(source)).apply { relationFields.forEach { remove(it) } }
        }
        // distinct relies on JSONObject equality of the stripped copies, so a single copy always
        // passes.
        if (mainCopies.distinct().size != 1) throw IllegalArgumentException("商品重复且内容冲突")
        val result = JSONObject(HashMap(objects.first())).apply { relationFields.forEach { remove(it) } }
        relationFields.forEach { field ->
            // 关系行允许分散在多份重复行中，合并为单个去重后的字段。
            if (objects.none { field in it }) return@forEach
            result[field] = JSONArray(objects.flatMap { SingleGoodsPayload.relations(it[field], field) }.distinct())
        }
        return result
    }

    /**
     * Maps each (field, child id) pair to the parents naming it, using both the parents' embedded
     * relations and their page rows. It returns every parent that shares a pair with another.
     * Example: child 9 under goods 1 and goods 2 in one field yields {1, 2}. Only children with a
     * positive id count.
     */
    private fun conflictingOwners(
        groups: Map<Long, List<Any>>,
        sources: Map<String, Rows>,
        byParent: Map<String, Map<Long, List<JSONObject>>>
    ): Set<Long> {
        val owners = mutableMapOf<Pair<String, Long>, MutableSet<Long>>()
        groups.forEach { (parentId, copies) ->
            sources.keys.forEach { field ->
                val values = copies.flatMap { (it as? JSONObject)?.get(field) as? JSONArray ?: emptyList() }
                val relations = values + byParent[field]?.get(parentId).orEmpty()
                if (field != "assGoodsLabelList") {
                    relations.mapNotNull(::rawId).forEach { childId ->
                        // 商品标签关系是多对多，多个商品引用同一标签不算冲突，因此跳过该字段。
                        owners.getOrPut(field to childId) { mutableSetOf() } += parentId
                    }
                }
            }
        }
        return owners.values.filter { it.size > 1 }.flatten().toSet()
    }
}
