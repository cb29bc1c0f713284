/*
 * Applies a per-shop snapshot of goods reference data to local Room tables, one table per apply
 * call, and keeps going past bad rows by recording them in failures. apply turns the payload into
 * a JSON array and counts ids across it. It splits the rows into groups, either whole category
 * trees or single rows, and parses and validates each group. Changed rows are written in one
 * transaction per group, and local rows missing from the snapshot are then deleted. The shop scope
 * token is checked around every unit of work. rowCount and failures add up across all calls made
 * on the same instance.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.BusinessDecimalSnapshotEquality
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

internal class GoodsStandaloneSnapshotWriter(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val batchNo: String
) {
    /**
     * Total rows written plus rows deleted across all apply calls; it grows only after a group's
     * transaction has returned.
     */
    var rowCount: Int = 0
        private set
    /**
     * Every exception that step or apply catches and does not rethrow; apply compares its size
     * before and after parsing and writing to decide whether deletion may run.
     */
    val failures: MutableList<Exception> = mutableListOf()

    /**
     * Runs action between two scope checks. CancellationException is rethrown and any other
     * exception goes to failed. Because failed runs inside the catch block, anything its own scope
     * check throws escapes step.
     */
    fun step(
        context: String,
        action: () -> Unit
    ) {
        try {
            ShopDataScope.requireUnchanged(token)
            action()
            ShopDataScope.requireUnchanged(token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed(context, error)
        }
    }

    private fun failed(
        context: String,
        error: Exception
    ) {
        failures.add(error)
        CoreLogger.e(
            "RealDataPushApply",
            "商品独立快照失败 batchNo=$batchNo shopId=${token.shopId} $context",
            error
        )
        // This check sits outside any try in step or apply, so what it throws is not recorded in
        // failures.
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * The callbacks adapt the shared flow to one entity type. parse builds an entity from a JSON
     * row, id and shopId read it back, load reads local rows, and insert and delete write them.
     */
    fun <T : Any> apply(
        table: String,
        payload: Any,
        responseKey: String,
        includeChildren: Boolean,
        parse: (JSONObject) -> T,
        id: (T) -> Long,
        shopId: (T) -> Long?,
        load: () -> List<T>,
        insert: (List<T>) -> Unit,
        delete: (T) -> Unit,
        deleteMissing: Boolean = true
    ) {
        // The full payload is serialized for the log context before any work starts, even when
        // nothing fails.
        step("table=$table raw=${JSON.toJSONString(payload)}") {
            // table is placed directly into the dept_id query below, so only names in TABLES are
            // accepted.
            require(table in TABLES) { "非法商品独立资料表 $table" }
            val raw = when (payload) {
                is JSONArray -> payload
                is JSONObject -> {
                    // Key priority is responseKey, then "rows", then "list". For example,
                    // {"rows":[…]} with responseKey "data" uses rows, and a bare object that has
                    // an "id" is treated as a one-row list.
                    val key = listOf(responseKey, "rows", "list").firstOrNull(payload::containsKey)
                    if (key != null) {
                        payload[key] as? JSONArray
                            ?: error("商品列表不是数组 field=$key")
                    } else if (payload.containsKey("id")) {
                        JSONArray(listOf(payload))
                    } else {
                        error("商品独立快照缺少列表 responseKey=$responseKey")
                    }
                }

                else -> error("商品独立快照不是对象或数组")
            }
            // Failures recorded before parsing, so later code can tell whether this table added
            // any.
            val failureCount = failures.size
            // Ids are counted over the whole payload, including nested children when
            // includeChildren is set. An id that appears at top level and again as a child counts
            // 2, and parseNode then rejects it.
            val occurrences = mutableMapOf<Long, Int>().also { counts ->
                raw.forEach { countIds(counts, includeChildren, it) }
            }
            val groups = if (includeChildren) {
                categoryGroups(raw)
            } else {
                raw.map(::listOf)
            }
            // A group succeeds or fails as a whole: any invalid node drops the entire group and
            // records one failure, while other groups continue.
            val parsed = groups.mapNotNull { group ->
                try {
                    mutableListOf<T>().also { items ->
                        group.forEach { value ->
                            parseNode(occurrences, parse, id, shopId, items, includeChildren, value)
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failed("table=$table raw=${JSON.toJSONString(group)}", error)
                    null
                }
            }
            // Local rows keyed by id; this map serves both the change check and the later root
            // walk.
            val current = load().associateBy(id)
            parsed.forEach { items ->
                try {
                    // A row whose id is not stored locally is compared against an empty list.
                    val changed = items.filterNot { BusinessDecimalSnapshotEquality.same(listOf(it), listOfNotNull(current[id(it)])) }
                    if (changed.isNotEmpty()) {
                        ShopDataScope.withUnchanged(token) {
                            database.runInTransaction {
                                // Any changed id already stored with a null or different dept_id
                                // throws inside the transaction, so none of the group's rows are
                                // inserted.
                                changed.forEach { value ->
                                    database.openHelper.readableDatabase
                                        .query("SELECT dept_id FROM `$table` WHERE id = ?", arrayOf(id(value)))
                                        .use { cursor ->
                                            if (cursor.moveToFirst() && (cursor.isNull(0) || cursor.getLong(0) != token.shopId)) {
                                                throw IllegalArgumentException("商品资料主键已属于其它店铺 table=$table id=${id(value)}")
                                            }
                                        }
                                }
                                insert(changed)
                                ShopDataScope.requireUnchanged(token)
                            }
                        }
                        rowCount += changed.size
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failed("table=$table rows=${JSON.toJSONString(items)}", error)
                }
            }
            // 仅在本次没有新增失败时，才删除本地存在但快照中没有的行。
            if (deleteMissing && failures.size == failureCount) {
                // Ids present in the parsed snapshot; local rows whose id is not in this set are
                // the ones removed.
                val deleted = parsed.flatten().mapTo(mutableSetOf(), id)
                current.values
                    .filterNot { id(it) in deleted }
                    .let { rows ->
                        if (includeChildren) {
                            // 沿 pid 向上找到本地的根分类，同一根下的行一起删除
                            val roots = mutableMapOf<Long, MutableList<T>>()
                            // Climbs pid links through all local rows until pid is not positive or
                            // not stored locally. Example: 3 has pid 2, 2 has pid 1, 1 has pid 0,
                            // so 3 groups under root 1. Only GoodsCategoryEntity carries pid;
                            // other types keep their own id.
                            rows.forEach { value ->
                                var rootId = id(value)
                                val visited = linkedSetOf(rootId)
                                while (true) {
                                    val parentId = (current[rootId] as? GoodsCategoryEntity)?.pid
                                        ?.takeIf { it > 0 && current.containsKey(it) }
                                        ?: break
                                    rootId = parentId
                                    // Stops on a pid cycle after revisiting a node.
                                    if (!visited.add(parentId)) break
                                }
                                roots.getOrPut(rootId, ::mutableListOf).add(value)
                            }
                            roots.values
                        } else {
                            rows.map(::listOf)
                        }
                    }
                    .forEach { group ->
                        try {
                            // Each root's rows are deleted in their own transaction; a failure is
                            // recorded and the next group still runs.
                            ShopDataScope.withUnchanged(token) {
                                database.runInTransaction {
                                    group.forEach(delete)
                                    ShopDataScope.requireUnchanged(token)
                                }
                            }
                            rowCount += group.size
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            failed("delete table=$table rows=${JSON.toJSONString(group)}", error)
                        }
                    }
            }
        }
    }

    /**
     * Entries that are not objects and ids that are not numeric are skipped here; parseNode is the
     * step that rejects them.
     */
    private fun countIds(
        occurrences: MutableMap<Long, Int>,
        includeChildren: Boolean,
        value: Any?
    ) {
        val item = value as? JSONObject ?: return
        item["id"]?.toString()?.toLongOrNull()?.let { id ->
            occurrences[id] = (occurrences[id] ?: 0) + 1
        }
        if (!includeChildren) return
        (item["children"] as? JSONArray)?.forEach { countIds(occurrences, includeChildren, it) }
    }

    /**
     * Validates one node, adds it to result, and when includeChildren is set recurses into its
     * children, parent first.
     */
    private fun <T : Any> parseNode(
        occurrences: Map<Long, Int>,
        parse: (JSONObject) -> T,
        id: (T) -> Long,
        shopId: (T) -> Long?,
        result: MutableList<T>,
        includeChildren: Boolean,
        value: Any?
    ) {
        ShopDataScope.requireUnchanged(token)
        val item = value as? JSONObject ?: throw IllegalStateException("商品资料行不是对象")
        val primaryKey = item["id"]?.toString()?.toLongOrNull()
        require(primaryKey != null && primaryKey > 0L) { "商品资料主键无效" }
        require(occurrences[primaryKey] == 1) { "商品资料主键重复 id=$primaryKey" }
        val deptId = item["deptId"]?.toString()?.toLongOrNull()
        // A missing or non-numeric deptId becomes null and fails, the same as a different shop.
        require(deptId == token.shopId) { "商品资料店铺无效 id=$primaryKey deptId=$deptId" }
        val entity = parse(item)
        // Guards against parse producing an entity whose id or shop differs from the raw row.
        require(id(entity) == primaryKey && shopId(entity) == token.shopId) { "商品资料解析身份不一致 id=$primaryKey" }
        result.add(entity)
        // Unlike countIds, a children value that is not an array is an error rather than ignored.
        if (includeChildren && item["children"] != null) {
            (item["children"] as? JSONArray ?: throw IllegalStateException("分类子节点不是数组 id=$primaryKey"))
                .forEach { parseNode(occurrences, parse, id, shopId, result, includeChildren, it) }
        }
    }

    // 按 id / pid 关系把顶层节点合并（并查集），同一棵分类树的节点归为一组
    private fun categoryGroups(raw: JSONArray): List<List<Any?>> {
        // Every object found, nested ones included, tagged with the index of its top-level row.
        val nodes = mutableListOf<Pair<Int, JSONObject>>()
        val ids = mutableMapOf<Long, Int>()
        val parent = IntArray(raw.size) { it }
        // Union-find lookup that also shortens the path (path compression).
        fun root(index: Int): Int = if (parent[index] == index) index else root(parent[index]).also { parent[index] = it }
        fun join(left: Int, right: Int) {
            parent[root(left)] = root(right)
        }
        fun visit(index: Int, value: Any?) {
            val item = value as? JSONObject ?: return
            nodes.add(index to item)
            item["id"]?.toString()?.toLongOrNull()?.let { id ->
                ids.put(id, index)?.also { join(index, it) }
            }
            (item["children"] as? JSONArray)?.forEach { visit(index, it) }
        }
        // Nested children inherit their top-level index, so a whole tree is one union-find
        // element.
        raw.forEachIndexed(::visit)
        // A pid that matches an id anywhere in the payload merges the two trees. Example:
        // top-level row id 1 and top-level row id 7 with pid 1 form one group.
        nodes.forEach { (index, item) ->
            item["pid"]?.toString()?.toLongOrNull()?.takeIf { it > 0 }?.let(ids::get)?.also { join(index, it) }
        }
        // Groups keep raw order; a non-object top-level entry stays alone and later fails in
        // parseNode.
        return raw.indices.groupBy(::root).values.map { indexes -> indexes.map(raw::get) }
    }

    private companion object {
        /**
         * Tables that apply accepts; each name is used as is in SQL.
         */
        val TABLES = setOf(
            "goods_category",
            "goods_unit",
            "goods_label",
            "goods_practice_category",
            "goods_ingredient_category",
            "goods_package",
            "goods_specification",
            "goods_practice",
            "goods_ingredient"
        )
    }
}
