/*
 * Keeps a per-shop in-memory snapshot of goods master data and writes remote payloads into Room,
 * then rebuilds that snapshot from Room. Every write runs inside withCacheMutation, which raises
 * mutationRevision and activeMutations under cacheLock when it starts and again when it ends.
 * After a write, publishCacheSnapshot calls prepareCache, which reads every table and publishes
 * the result only if no write started or finished during the read. Readers see publishedCacheState
 * only while its sourceToken matches the current ShopDataScope token. The single-item apply and
 * delete methods check the payload before they write, then diff it against local rows inside one
 * Room transaction.
 */
package com.selvero.xyxpos.core.data.goods

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.BusinessDecimalSnapshotEquality
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * 当前店铺商品基础资料管理器。
 *
 * Room 持久化分类、单位、商品、规格、做法、配料、标签和套餐等基础资料；
 * 这里维护一份按店铺发布的内存快照，远程写入后从 Room 重建。
 */
object GoodsInfoManager {
    /**
     * Tag shared by the apply, delete and cache-publish log lines, so one push can be followed by
     * its batchNo across stages.
     */
    private const val PUSH_TRACE_TAG = "RealDataPushApply"

    /**
     * Guards mutationRevision, activeMutations and every assignment of publishedCacheState. It is
     * held only for short counter updates or a publish. Writers take it inside cacheMutationLock,
     * and prepareCache takes it inside cachePreparationLock.
     */
    private val cacheLock = Any()
    /**
     * Serializes prepareCache, so only one rebuild reads Room and publishes at a time. It also
     * lets a waiting preferExisting caller reuse a snapshot that another thread has just
     * published.
     */
    private val cachePreparationLock = Any()
    /**
     * Serializes whole write actions in withCacheMutation. At most one remote write is in progress
     * at once, while readers of the counters only need cacheLock.
     */
    private val cacheMutationLock = Any()
    /**
     * Rises by one when a write starts, by one when it ends, and on clearMemoryCache. Example:
     * prepareCache records 10, a write starts (11) and ends (12) during its Room read, and 12
     * differs from 10, so that read is thrown away.
     */
    private var mutationRevision = 0L
    /**
     * Number of writes currently inside withCacheMutation. A nonzero value before or after a
     * rebuild read means the read may have seen uncommitted or partial rows.
     */
    private var activeMutations = 0
    /**
     * Volatile, so that threads reading it without cacheLock (cacheState, isCacheReady,
     * ensureCacheReady) see the latest reference. In this object it is changed only by assigning a
     * whole new state.
     */
    @Volatile
    private var publishedCacheState = GoodsInfoCacheState()

    /** 当前店铺的商品缓存快照。 */
    val cacheSnapshot: GoodsInfoCacheSnapshot
        get() = cacheState.snapshot

    /** 返回当前店铺的已发布缓存状态；无店铺或缓存不属于当前店铺时返回空状态。 */
    val cacheState: GoodsInfoCacheState
        get() {
            // With no shop bound, callers get an empty state instead of an exception.
            val token = ShopDataScope.captureTokenOrNull() ?: return GoodsInfoCacheState()
            // The token comparison stops a snapshot built for another shop binding from being
            // returned after the shop changes. The stored state itself is left untouched.
            return publishedCacheState.takeIf { it.sourceToken == token } ?: GoodsInfoCacheState()
        }

    /**
     * The action runs through ShopDataScope.withUnchanged for the token and under
     * cacheMutationLock, and its return value passes straight through. Callers use this to return
     * row counts out of their Room transactions.
     */
    private fun <T> withCacheMutation(token: ShopDataScopeToken, action: () -> T): T = ShopDataScope.withUnchanged(token) {
        synchronized(cacheMutationLock) {
            synchronized(cacheLock) {
                // Counting the write before it touches Room means that a rebuild reading at the
                // same time sees either activeMutations above zero or a changed revision, and so
                // does not publish.
                activeMutations += 1
                mutationRevision += 1L
            }
            // The try/finally always restores the counter. Without it, a throwing action would
            // leave activeMutations above zero, and every later prepareCache would fail all three
            // attempts.
            try {
                action()
            } finally {
                // 写入开始就使旧缓存失效；写入结束后再推进 revision，避免读到半提交的数据。
                synchronized(cacheLock) {
                    activeMutations -= 1
                    mutationRevision += 1L
                }
            }
        }
    }

    /**
     * 把商品聚合快照写入 Room。
     *
     * 无论写入是否成功都会发布已提交的商品缓存；写入失败时发布异常附加到原异常上。
     */
    internal fun applyRemotePayload(
        body: JSONObject,
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        supplementItemsFromPackages: Boolean = true
    ): GoodsInfoApplyResult {
        // One database instance is shared by the writer and by the cache rebuild that follows it.
        val database = CoreDatabaseManager.getDatabase()
        // The writer does the Room writes and collects rowCount and failures, which this method
        // reads to build its result.
        val writer = GoodsAggregateSnapshotWriter(database, token)
        // Reads writer.rowCount when it is invoked, not when it is created, so the logged count
        // covers whatever was committed. Publish failures are added to writer.failures so that
        // they appear in the returned result.
        val publishCommittedGoods: () -> Unit = {
            val result = publishSingleMutationResult(database, token, writer.rowCount, "goods-aggregate")
            writer.failures.addAll(result.failures)
        }
        try {
            // Only the write runs inside withCacheMutation. Publishing happens after it returns,
            // because prepareCache refuses to publish while activeMutations is nonzero.
            withCacheMutation(token) { writer.apply(body, supplementItemsFromPackages) }
        } catch (failure: Throwable) {
            // Even when the write throws, the part already committed is published, so the cache
            // matches Room. The original failure is then rethrown.
            try {
                writer.step("publish committed goods", publishCommittedGoods)
            } catch (publishFailure: Throwable) {
                // The identity check is needed because Throwable.addSuppressed throws
                // IllegalArgumentException when an exception is added to itself.
                if (publishFailure !== failure) failure.addSuppressed(publishFailure)
            }
            throw failure
        }
        // On the success path the cache is published before the result is built, so any publish
        // failures are already in writer.failures. toList copies them into the result.
        writer.step("publish committed goods", publishCommittedGoods)
        // changed is true exactly when rowCount is above zero. For example, rowCount 0 gives (0,
        // false, failures).
        return GoodsInfoApplyResult(writer.rowCount, writer.rowCount > 0, writer.failures.toList())
    }

    /** 按 responseKey 把商品子资源独立快照写入对应的表。 */
    fun applyRemoteStandalonePayload(
        payload: Any,
        responseKey: String,
        batchNo: String,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        publishChanges: Boolean = true,
        deleteMissing: Boolean = true,
        protectReferences: Boolean = false
    ): GoodsInfoApplyResult = when (responseKey) {
        "goodsSpecifications" -> applyRemoteStandaloneSnapshot(payload, responseKey, "specifications", batchNo, expectedShopToken, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toSpecificationEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsSpecificationDao().getAll(shop) }, table = "goods_specification", deleteItem = { db, value -> db.goodsSpecificationDao().delete(value) }, insertAll = { db, items -> db.goodsSpecificationDao().insertAll(items) })
        "labels" -> applyRemoteStandaloneSnapshot(payload, responseKey, "labels", batchNo, expectedShopToken, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toGoodsLabelEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsLabelDao().getAll(shop) }, table = "goods_label", deleteItem = { db, value -> db.goodsLabelDao().delete(value) }, insertAll = { db, items -> db.goodsLabelDao().insertAll(items) })
        "ingredientCategories" -> applyRemoteStandaloneSnapshot(payload, responseKey, "ingredient_categories", batchNo, expectedShopToken, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toIngredientCategoryEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsIngredientCategoryDao().getAll(shop) }, table = "goods_ingredient_category", deleteItem = { db, value -> db.goodsIngredientCategoryDao().delete(value) }, insertAll = { db, items -> db.goodsIngredientCategoryDao().insertAll(items) })
        "practiceCategories" -> applyRemoteStandaloneSnapshot(payload, responseKey, "practice_categories", batchNo, expectedShopToken, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toPracticeCategoryEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsPracticeCategoryDao().getAll(shop) }, table = "goods_practice_category", deleteItem = { db, value -> db.goodsPracticeCategoryDao().delete(value) }, insertAll = { db, items -> db.goodsPracticeCategoryDao().insertAll(items) })
        "goodsPractices" -> applyRemoteStandaloneSnapshot(payload, responseKey, "practices", batchNo, expectedShopToken, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toPracticeEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsPracticeDao().getAll(shop) }, table = "goods_practice", deleteItem = { db, value -> db.goodsPracticeDao().delete(value) }, insertAll = { db, items -> db.goodsPracticeDao().insertAll(items) })
        "goodsPackagesStandalone" -> applyRemoteStandaloneSnapshot(payload, responseKey, "packages", batchNo, expectedShopToken, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toGoodsPackageEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsPackageDao().getAll(shop) }, table = "goods_package", deleteItem = { db, value -> db.goodsPackageDao().delete(value) }, insertAll = { db, items -> db.goodsPackageDao().insertAll(items) })
        "goodsUnits" -> applyRemoteStandaloneSnapshot(payload, responseKey, "units", batchNo, expectedShopToken, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toGoodsUnitEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsUnitDao().getAll(shop) }, table = "goods_unit", deleteItem = { db, value -> db.goodsUnitDao().delete(value) }, insertAll = { db, items -> db.goodsUnitDao().insertAll(items) })
        "goodsCategories" -> applyRemoteStandaloneSnapshot(payload, responseKey, "categories", batchNo, expectedShopToken, includeChildren = true, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toGoodsCategoryEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsCategoryDao().getAll(shop) }, table = "goods_category", deleteItem = { db, value -> db.goodsCategoryDao().delete(value) }, insertAll = { db, items -> db.goodsCategoryDao().insertAll(items) })
        "goodsIngredients" -> applyRemoteStandaloneSnapshot(payload, responseKey, "ingredients", batchNo, expectedShopToken, publishChanges = publishChanges, deleteMissing = deleteMissing, protectReferences = protectReferences, parseItem = { item -> item.toIngredientEntity() }, itemId = { item -> item.id }, itemShopId = { item -> item.deptId }, loadLocal = { db, shop -> db.goodsIngredientDao().getAll(shop) }, table = "goods_ingredient", deleteItem = { db, value -> db.goodsIngredientDao().delete(value) }, insertAll = { db, items -> db.goodsIngredientDao().insertAll(items) })
        else -> error("不支持的商品独立快照 responseKey=$responseKey")
    }

    /**
     * Shared body for every applyRemoteStandalonePayload key. Each key supplies its own table
     * name, a dataType label for logs, a JSON-to-entity parser, id and shop selectors, and DAO
     * lambdas. Only goodsCategories passes includeChildren = true, and any other key ends in
     * error().
     */
    private fun <T : Any> applyRemoteStandaloneSnapshot(payload: Any, responseKey: String, dataType: String, batchNo: String, expectedShopToken: ShopDataScopeToken, includeChildren: Boolean = false, publishChanges: Boolean, deleteMissing: Boolean, protectReferences: Boolean, parseItem: (JSONObject) -> T, itemId: (T) -> Long, itemShopId: (T) -> Long?, loadLocal: (CoreRoomDatabase, Long) -> List<T>, table: String, deleteItem: (CoreRoomDatabase, T) -> Unit, insertAll: (CoreRoomDatabase, List<T>) -> Unit): GoodsInfoApplyResult {
        // Checks the shop binding before the database is opened. The same token is checked again
        // when withCacheMutation runs.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val database = CoreDatabaseManager.getDatabase()
        // Collects rowCount and failures for this batch; its apply method decides which rows to
        // insert or delete.
        val writer = GoodsStandaloneSnapshotWriter(database, expectedShopToken, batchNo)
        // Rebuilds the whole goods snapshot, not just this table, because prepareCache always
        // reads every table.
        val publishCache: () -> Unit = {
            publishCacheSnapshot(database, expectedShopToken, batchNo)
        }
        try {
            withCacheMutation(expectedShopToken) {
                // The loader and inserter are bound to this database and to the token's shopId, so
                // the writer never chooses a shop itself. deleteMissing is forwarded to the writer
                // unchanged.
                writer.apply(
                    table,
                    payload,
                    responseKey,
                    includeChildren,
                    parseItem,
                    itemId,
                    itemShopId,
                    { loadLocal(database, expectedShopToken.shopId) },
                    { insertAll(database, it) },
                    { item ->
                        if (protectReferences) {
                            // With protectReferences set, GoodsMetadataReferences.requireUnused
                            // runs with the table name and the row id before deleteItem. A row it
                            // rejects is never deleted.
                            GoodsMetadataReferences.requireUnused(database, expectedShopToken.shopId, table, itemId(item))
                        }
                        deleteItem(database, item)
                    },
                    deleteMissing
                )
            }
        } catch (failure: Throwable) {
            // 写入失败时仍发布已提交部分的缓存，发布异常附加到原异常上。
            if (publishChanges) {
                // When publishChanges is false, neither the failure path nor the success path
                // rebuilds the cache. The published snapshot then stays as it was until something
                // else refreshes it.
                try {
                    writer.step("cache dataType=$dataType", publishCache)
                } catch (publishFailure: Throwable) {
                    // Same self-suppression guard as in applyRemotePayload.
                    if (publishFailure !== failure) failure.addSuppressed(publishFailure)
                }
            }
            throw failure
        }
        // The cache is published only after withCacheMutation has returned and activeMutations is
        // back to zero.
        if (publishChanges) writer.step("cache dataType=$dataType", publishCache)
        return GoodsInfoApplyResult(writer.rowCount, writer.rowCount > 0, writer.failures.toList())
    }

    /**
     * 写入单个菜品及其规格、做法、配料定义。
     *
     * 规格、做法、配料和标签关系只有在载荷中出现对应列表时才整体替换。
     */
    fun applyRemoteSingleGoods(
        payload: Any,
        expectedGoodsId: Long,
        batchNo: String,
        publishChanges: Boolean = true,
        retainExistingDefinitions: Boolean = false,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): GoodsInfoApplyResult {
        // A non-positive id is rejected before any parsing or database access.
        require(expectedGoodsId > 0L) {
            "单菜品更新缺少有效 dataId"
        }
        val shopId = expectedShopToken.shopId
        // SingleGoodsPayload.select reduces the raw payload to the JSONObject that the presence
        // check and the parser both read.
        val dataList = SingleGoodsPayload.select(payload, expectedGoodsId)
        // Presence is read from the raw JSON before parsing. After parsing, a missing list and an
        // empty list look the same, because array() returns an empty array for a missing key.
        // Absent lists keep local relations; present but empty lists delete them all.
        val relationPresence = dataList.singleGoodsRelationPresence(expectedGoodsId)
        // Definitions come back with duplicates merged by id, and conflicting duplicates throw
        // here, before the database is opened.
        val parsed = parseSingleGoodsPayload(dataList)
        // Other goods in goodsInfoList are parsed, but only the target row is written. Their
        // relations are dropped by the goodsId filters further down.
        val goodsInfo = parsed.goodsInfos.firstOrNull { it.id == expectedGoodsId }
            ?: error("单菜品接口未返回目标菜品 id=$expectedGoodsId")
        // A goods row from another shop aborts the call. Definitions from other shops are dropped
        // quietly by the filters in the transaction instead.
        require(ShopDataScope.contains(goodsInfo.deptId)) {
            "单菜品接口返回了其它店铺数据 id=$expectedGoodsId"
        }
        CoreLogger.i(
            PUSH_TRACE_TAG,
            "stage=single_goods_apply_begin batchNo=$batchNo shopId=$shopId goodsId=$expectedGoodsId " +
                "specificationDefinitions=${parsed.goodsSpecifications.size} " +
                "practiceDefinitions=${parsed.goodsPractices.size} " +
                "ingredientDefinitions=${parsed.goodsIngredients.size} " +
                "specificationsPresent=${relationPresence.specifications} " +
                "practicesPresent=${relationPresence.practices} " +
                "ingredientsPresent=${relationPresence.ingredients} " +
                "labelsPresent=${relationPresence.labels}"
        )

        val database = CoreDatabaseManager.getDatabase()
        // The value of the transaction block is returned by withCacheMutation, so affectedRows is
        // complete before any logging or publishing.
        val affectedRows = withCacheMutation(expectedShopToken) {
            var affectedRows = 0
            // runInTransaction commits all definition, goods and relation writes together, or
            // rolls all of them back if any step throws.
            database.runInTransaction {
                // Rechecks the shop inside the transaction, so a shop change between parsing and
                // writing aborts before anything is written.
                ShopDataScope.requireUnchanged(expectedShopToken)
                // Definitions are written first, goods second and relations last, all in one
                // transaction. When retainExistingDefinitions is set, ids that already exist
                // locally are left as they are and only new ids are inserted.
                affectedRows += upsertChangedItems(
                    database = database,
                    shopId = shopId,
                    remoteItems = parsed.goodsSpecifications.filter { ShopDataScope.contains(it.deptId) },
                    localItems = loadDefinitionRows(parsed.goodsSpecifications.map { it.id }) {
                        // Only the local rows whose ids appear in the payload are loaded, 300 ids
                        // per query.
                        database.goodsSpecificationDao().getByIds(it, shopId)
                    },
                    keySelector = { it.id },
                    insertMissingOnly = retainExistingDefinitions,
                    insertAll = database.goodsSpecificationDao()::insertAll
                )
                affectedRows += upsertChangedItems(
                    database = database,
                    shopId = shopId,
                    remoteItems = parsed.practiceCategories.filter { ShopDataScope.contains(it.deptId) },
                    localItems = loadDefinitionRows(parsed.practiceCategories.map { it.id }) {
                        database.goodsPracticeCategoryDao().getByIds(it, shopId)
                    },
                    keySelector = { it.id },
                    insertMissingOnly = retainExistingDefinitions,
                    insertAll = database.goodsPracticeCategoryDao()::insertAll
                )
                affectedRows += upsertChangedItems(
                    database = database,
                    shopId = shopId,
                    remoteItems = parsed.goodsPractices.filter { ShopDataScope.contains(it.deptId) },
                    localItems = loadDefinitionRows(parsed.goodsPractices.map { it.id }) {
                        database.goodsPracticeDao().getByIds(it, shopId)
                    },
                    keySelector = { it.id },
                    insertMissingOnly = retainExistingDefinitions,
                    insertAll = database.goodsPracticeDao()::insertAll
                )
                affectedRows += upsertChangedItems(
                    database = database,
                    shopId = shopId,
                    remoteItems = parsed.ingredientCategories.filter { ShopDataScope.contains(it.deptId) },
                    localItems = loadDefinitionRows(parsed.ingredientCategories.map { it.id }) {
                        database.goodsIngredientCategoryDao().getByIds(it, shopId)
                    },
                    keySelector = { it.id },
                    insertMissingOnly = retainExistingDefinitions,
                    insertAll = database.goodsIngredientCategoryDao()::insertAll
                )
                affectedRows += upsertChangedItems(
                    database = database,
                    shopId = shopId,
                    remoteItems = parsed.goodsIngredients.filter { ShopDataScope.contains(it.deptId) },
                    localItems = loadDefinitionRows(parsed.goodsIngredients.map { it.id }) {
                        database.goodsIngredientDao().getByIds(it, shopId)
                    },
                    keySelector = { it.id },
                    insertMissingOnly = retainExistingDefinitions,
                    insertAll = database.goodsIngredientDao()::insertAll
                )
                // The goods row uses the default insertMissingOnly = false, so it is rewritten
                // whenever it differs from the local row, even when definitions are being
                // retained.
                affectedRows += upsertChangedItems(
                    database = database,
                    shopId = shopId,
                    remoteItems = listOf(goodsInfo),
                    localItems = listOfNotNull(database.goodsInfoDao().getById(expectedGoodsId, shopId)),
                    keySelector = { it.id },
                    insertAll = database.goodsInfoDao()::insertAll
                )

                // Specification relations are the only ones that go through preserveLocalStatuses,
                // so a status changed locally survives a remote replace of the same relation id.
                if (relationPresence.specifications) {
                    // Local rows must be read before the merge, because they supply both the
                    // statuses to keep and the rows to delete.
                    val localRelations = database.assGoodsSpecificationDao().getByGoodsIds(listOf(expectedGoodsId), shopId)
                    val remoteRelations = parsed.assGoodsSpecifications
                        .filter { it.goodsId == expectedGoodsId && ShopDataScope.contains(it.deptId) }
                    affectedRows += replaceRelations(
                        database = database,
                        shopId = shopId,
                        remoteItems = preserveLocalStatuses(remoteRelations, localRelations),
                        localItems = localRelations,
                        insertAll = database.assGoodsSpecificationDao()::insertAll,
                        delete = { database.assGoodsSpecificationDao().delete(it) }
                    )
                }
                // Practice relations are replaced as a whole only when the payload carried the
                // list. Remote rows are taken as they are.
                if (relationPresence.practices) {
                    val localRelations = database.assGoodsPracticeDao().getByGoodsIds(listOf(expectedGoodsId), shopId)
                    val remoteRelations = parsed.assGoodsPractices
                        .filter { it.goodsId == expectedGoodsId && ShopDataScope.contains(it.deptId) }
                    affectedRows += replaceRelations(
                        database = database,
                        shopId = shopId,
                        remoteItems = remoteRelations,
                        localItems = localRelations,
                        insertAll = database.assGoodsPracticeDao()::insertAll,
                        delete = { database.assGoodsPracticeDao().delete(it) }
                    )
                }
                // Same rule for ingredient relations. An empty list that is present deletes every
                // local ingredient relation of this goods.
                if (relationPresence.ingredients) {
                    val localRelations = database.assGoodsIngredientDao().getByGoodsIds(listOf(expectedGoodsId), shopId)
                    val remoteRelations = parsed.assGoodsIngredients
                        .filter { it.goodsId == expectedGoodsId && ShopDataScope.contains(it.deptId) }
                    affectedRows += replaceRelations(
                        database = database,
                        shopId = shopId,
                        remoteItems = remoteRelations,
                        localItems = localRelations,
                        insertAll = database.assGoodsIngredientDao()::insertAll,
                        delete = { database.assGoodsIngredientDao().delete(it) }
                    )
                }
                // Label relations are filtered and replaced the same way. Duplicates among them
                // were merged earlier by the goodsId and labelId pair.
                if (relationPresence.labels) {
                    val localRelations = database.assGoodsLabelDao().getByGoodsIds(listOf(expectedGoodsId), shopId)
                    val remoteRelations = parsed.assGoodsLabels
                        .filter { it.goodsId == expectedGoodsId && ShopDataScope.contains(it.deptId) }
                    affectedRows += replaceRelations(
                        database = database,
                        shopId = shopId,
                        remoteItems = remoteRelations,
                        localItems = localRelations,
                        insertAll = database.assGoodsLabelDao()::insertAll,
                        delete = { database.assGoodsLabelDao().delete(it) }
                    )
                }
            }
            // The sum of rows inserted, deleted and rewritten across all steps. For example, 1
            // changed goods row plus 3 deleted and 2 inserted specification relations gives 6.
            affectedRows
        }
        // Logged after the transaction has committed, so changed reflects rows that are really in
        // Room.
        CoreLogger.i(
            PUSH_TRACE_TAG,
            "stage=single_goods_apply_complete batchNo=$batchNo shopId=$shopId goodsId=$expectedGoodsId " +
                "changed=${affectedRows > 0} affectedRows=$affectedRows"
        )
        // Without publishing, the result carries no failures, and the cache keeps its earlier
        // snapshot.
        if (!publishChanges) return GoodsInfoApplyResult(affectedRows, affectedRows > 0)
        // Publishing failures are recorded in the result rather than thrown, because the Room
        // write is already committed.
        return publishSingleMutationResult(database, expectedShopToken, affectedRows, batchNo)
    }

    /** 删除单个商品及其规格、做法、配料、标签和套餐关系。 */
    fun deleteSingleGoods(
        goodsId: Long,
        batchNo: String,
        publishChanges: Boolean = true,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): GoodsInfoApplyResult {
        // Non-positive ids are rejected before the database is touched.
        require(goodsId > 0L) { "单菜品删除缺少有效 dataId" }
        val shopId = expectedShopToken.shopId
        val database = CoreDatabaseManager.getDatabase()
        CoreLogger.i(PUSH_TRACE_TAG, "stage=single_goods_delete_begin batchNo=$batchNo shopId=$shopId goodsId=$goodsId")
        val affectedRows = withCacheMutation(expectedShopToken) {
            var affectedRows = 0
            database.runInTransaction {
                ShopDataScope.requireUnchanged(expectedShopToken)
                // Every row is read before any delete, so the count below comes from what existed
                // when the transaction started.
                val goodsInfo = database.goodsInfoDao().getById(goodsId, shopId)
                val specificationRelations = database.assGoodsSpecificationDao().getByGoodsIds(listOf(goodsId), shopId)
                val practiceRelations = database.assGoodsPracticeDao().getByGoodsIds(listOf(goodsId), shopId)
                val ingredientRelations = database.assGoodsIngredientDao().getByGoodsIds(listOf(goodsId), shopId)
                val labelRelations = database.assGoodsLabelDao().getByGoodsIds(listOf(goodsId), shopId)
                val packageRelations = database.assPackageGoodsDao().getByGoodsIds(listOf(goodsId), shopId)
                // Relation rows are deleted before the goods row.
                specificationRelations.forEach { database.assGoodsSpecificationDao().delete(it) }
                practiceRelations.forEach { database.assGoodsPracticeDao().delete(it) }
                ingredientRelations.forEach { database.assGoodsIngredientDao().delete(it) }
                labelRelations.forEach { database.assGoodsLabelDao().delete(it) }
                packageRelations.forEach { database.assPackageGoodsDao().delete(it) }
                goodsInfo?.let { database.goodsInfoDao().delete(it) }
                // Example: 2 specification, 1 practice, 0 ingredient, 3 label and 1 package
                // relations, plus an existing goods row, give 8. Relations are still deleted and
                // counted when the goods row is already gone.
                affectedRows =
                    specificationRelations.size + practiceRelations.size + ingredientRelations.size +
                        labelRelations.size + packageRelations.size + if (goodsInfo == null) 0 else 1
            }
            affectedRows
        }
        CoreLogger.i(
            PUSH_TRACE_TAG,
            "stage=single_goods_delete_complete batchNo=$batchNo shopId=$shopId goodsId=$goodsId " +
                "changed=${affectedRows > 0} affectedRows=$affectedRows"
        )
        // Same publish choice as applyRemoteSingleGoods.
        if (!publishChanges) return GoodsInfoApplyResult(affectedRows, affectedRows > 0)
        return publishSingleMutationResult(database, expectedShopToken, affectedRows, batchNo)
    }

    /**
     * 写入单个套餐。
     *
     * 载荷带 `assPackageGoodsList` 时整体替换该套餐的商品关系，否则保持本地关系不动。
     */
    fun applyRemoteSinglePackage(
        payload: Any,
        expectedPackageId: Long,
        batchNo: String,
        publishChanges: Boolean = true,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): GoodsInfoApplyResult {
        // Non-positive ids are rejected before the payload is read.
        require(expectedPackageId > 0L) { "单套餐更新缺少有效 dataId" }
        val shopId = expectedShopToken.shopId
        // The payload must be a JSONObject with an id key; anything else ends in error().
        val packageObject = payload.toSinglePackageObject()
        SingleGoodsPayload.requireIdentity(packageObject)
        val goodsPackage = packageObject.toGoodsPackageEntity()
        // A package id that differs from dataId aborts the call before any write.
        require(goodsPackage.id == expectedPackageId) {
            "单套餐接口返回的套餐与 dataId 不一致 expected=$expectedPackageId actual=${goodsPackage.id}"
        }
        require(ShopDataScope.contains(goodsPackage.deptId)) {
            "单套餐接口返回了其它店铺数据 id=$expectedPackageId"
        }
        // Checked with containsKey, so an empty assPackageGoodsList still counts as present and
        // will clear the local relations.
        val relationsPresent = packageObject.containsKey("assPackageGoodsList")
        // Each relation must pass the identity and positive-id checks on packageId and goodsId
        // before it is turned into an entity. The first failure throws.
        val remoteRelations = SingleGoodsPayload.relations(packageObject["assPackageGoodsList"], "assPackageGoodsList")
            .map { relation ->
                SingleGoodsPayload.requireIdentity(relation)
                SingleGoodsPayload.requirePositive(relation, "packageId")
                SingleGoodsPayload.requirePositive(relation, "goodsId")
                relation.toAssPackageGoodsEntity()
            }
        // Every relation must point to this package and to a shop in scope; otherwise the whole
        // call fails before the database is opened.
        remoteRelations.forEach { relation ->
            require(relation.packageId == expectedPackageId) {
                "单套餐接口返回了其它套餐关系 expected=$expectedPackageId actual=${relation.packageId}"
            }
            require(ShopDataScope.contains(relation.deptId)) {
                "单套餐接口返回了其它店铺关系 packageId=$expectedPackageId"
            }
        }
        // Relations are merged by id. Copies that are equal collapse into one, and unequal copies
        // throw. Sorting by id, on both this side and the local side, gives replaceRelations the
        // same order for the same set of rows.
        val remoteRelationList = remoteRelations
            .groupBy { it.id }
            .map { (relationId, relations) ->
                require(relations.distinct().size == 1) { "套餐关系重复且冲突 id=$relationId" }
                relations.first()
            }
            .sortedBy { it.id }
        CoreLogger.i(
            PUSH_TRACE_TAG,
            "stage=single_package_apply_begin batchNo=$batchNo shopId=$shopId packageId=$expectedPackageId " +
                "relationsPresent=$relationsPresent relationCount=${remoteRelationList.size}"
        )

        val database = CoreDatabaseManager.getDatabase()
        val affectedRows = withCacheMutation(expectedShopToken) {
            var affectedRows = 0
            database.runInTransaction {
                ShopDataScope.requireUnchanged(expectedShopToken)
                // The package row is upserted only when it differs from the local one.
                affectedRows += upsertChangedItems(
                    database = database,
                    shopId = shopId,
                    remoteItems = listOf(goodsPackage),
                    localItems = listOfNotNull(database.goodsPackageDao().getById(expectedPackageId, shopId)),
                    keySelector = { it.id },
                    insertAll = database.goodsPackageDao()::insertAll
                )
                // When the key is absent, local package relations are left unchanged and only the
                // package row may be written.
                if (relationsPresent) {
                    // Sorted by id to match remoteRelationList, so an unchanged set compares equal
                    // and nothing is rewritten.
                    val localRelations = database.assPackageGoodsDao()
                        .getByPackageIds(listOf(expectedPackageId), shopId)
                        .sortedBy { it.id }
                    affectedRows += replaceRelations(
                        database = database,
                        shopId = shopId,
                        remoteItems = remoteRelationList,
                        localItems = localRelations,
                        insertAll = database.assPackageGoodsDao()::insertAll,
                        delete = { database.assPackageGoodsDao().delete(it) }
                    )
                }
            }
            affectedRows
        }
        CoreLogger.i(
            PUSH_TRACE_TAG,
            "stage=single_package_apply_complete batchNo=$batchNo shopId=$shopId packageId=$expectedPackageId " +
                "changed=${affectedRows > 0} affectedRows=$affectedRows"
        )
        if (!publishChanges) return GoodsInfoApplyResult(affectedRows, affectedRows > 0)
        return publishSingleMutationResult(database, expectedShopToken, affectedRows, batchNo)
    }

    /** 删除当前店铺中指定 id 的套餐及其商品关系。 */
    fun deleteSinglePackage(
        packageId: Long,
        batchNo: String,
        publishChanges: Boolean = true,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): GoodsInfoApplyResult {
        // Non-positive ids are rejected before the database is touched.
        require(packageId > 0L) { "单套餐删除缺少有效 dataId" }
        val shopId = expectedShopToken.shopId
        val database = CoreDatabaseManager.getDatabase()
        CoreLogger.i(PUSH_TRACE_TAG, "stage=single_package_delete_begin batchNo=$batchNo shopId=$shopId packageId=$packageId")
        val affectedRows = withCacheMutation(expectedShopToken) {
            var affectedRows = 0
            database.runInTransaction {
                ShopDataScope.requireUnchanged(expectedShopToken)
                // Both reads happen before the deletes. Relations are deleted whether or not the
                // package row still exists.
                val goodsPackage = database.goodsPackageDao().getById(packageId, shopId)
                val packageRelations = database.assPackageGoodsDao().getByPackageIds(listOf(packageId), shopId)
                packageRelations.forEach { database.assPackageGoodsDao().delete(it) }
                goodsPackage?.let { database.goodsPackageDao().delete(it) }
                // Example: 4 relations and an existing package give 5; with no package row, only
                // the 4 relations are counted.
                affectedRows = packageRelations.size + if (goodsPackage == null) 0 else 1
            }
            affectedRows
        }
        CoreLogger.i(
            PUSH_TRACE_TAG,
            "stage=single_package_delete_complete batchNo=$batchNo shopId=$shopId packageId=$packageId " +
                "changed=${affectedRows > 0} affectedRows=$affectedRows"
        )
        if (!publishChanges) return GoodsInfoApplyResult(affectedRows, affectedRows > 0)
        return publishSingleMutationResult(database, expectedShopToken, affectedRows, batchNo)
    }

    /**
     * Rebuilds the cache after a committed write and turns most publish failures into entries of
     * the result instead of exceptions.
     */
    private fun publishSingleMutationResult(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        rowCount: Int,
        batchNo: String
    ): GoodsInfoApplyResult {
        val failures = mutableListOf<Exception>()
        try {
            publishCacheSnapshot(database, token, batchNo)
        } catch (error: Exception) {
            // CancellationException is rethrown as it is, so cancellation is not reported as a
            // publish failure.
            if (error is CancellationException) throw error
            CoreLogger.e(
                PUSH_TRACE_TAG,
                "商品提交后缓存发布失败 shopId=${token.shopId} batchNo=$batchNo changedRows=$rowCount",
                error
            )
            // The ShopDataScope.requireUnchanged check runs before the failure is recorded, so the
            // result is returned only if that check passes.
            ShopDataScope.requireUnchanged(token)
            failures += error
        }
        // changed is based on committed rows, so it can be true even when failures is not empty.
        return GoodsInfoApplyResult(rowCount, rowCount > 0, failures)
    }

    /**
     * Raising mutationRevision makes any rebuild that is reading now throw its result away. The
     * state is replaced by a default one whose revision is one higher, so the revision number
     * never goes back.
     */
    fun clearMemoryCache() {
        synchronized(cacheLock) {
            mutationRevision += 1L
            publishedCacheState = GoodsInfoCacheState(revision = publishedCacheState.revision + 1L)
        }
    }

    /** 写入后重建搜索快照。该方法读取 Room 完成后才替换内存引用。 */
    fun refreshCache(
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase()
    ) {
        // preferExisting = false forces a fresh read from Room, even when the published snapshot
        // already belongs to this token.
        prepareCache(database, token, preferExisting = false)
    }

    private fun publishCacheSnapshot(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        batchNo: String
    ) {
        // The counts logged are from the snapshot this call built and published. If prepareCache
        // fails three times it throws, and nothing is logged.
        val cache = prepareCache(database, token, preferExisting = false)
        CoreLogger.i(
            PUSH_TRACE_TAG,
            "stage=cache_published batchNo=$batchNo shopId=${token.shopId} categories=${cache.categories.size} " +
                "goods=${cache.goods.size} packages=${cache.packages.size} " +
                "specifications=${cache.specifications.size} " +
                "practices=${cache.practices.size} " +
                "ingredients=${cache.ingredients.size} "
        )
    }

    /** 只有在当前内存快照属于本次读取的店铺时才复用它；否则重新从 Room 构建。 */
    fun ensureCacheReady(
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.getDatabase()
    ) {
        // Fast path with no locks: the published state already belongs to this token. The
        // ShopDataScope.requireUnchanged check still runs.
        if (publishedCacheState.sourceToken == token) {
            ShopDataScope.requireUnchanged(token)
            return
        }
        // preferExisting = true lets prepareCache return a snapshot that another thread published
        // while this one waited for the lock.
        prepareCache(database, token, preferExisting = true)
    }

    /** 当前店铺的商品缓存是否已发布。 */
    fun isCacheReady(): Boolean {
        val token = ShopDataScope.captureTokenOrNull() ?: return false
        return publishedCacheState.sourceToken == token
    }

    private fun prepareCache(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        preferExisting: Boolean
    ): GoodsInfoCacheSnapshot = synchronized(cachePreparationLock) {
        // 读取期间若有写入开始或结束，则丢弃本次快照重读，最多尝试 3 次。
        ShopDataScope.requirePublishedBinding(token)
        // Checked again under cachePreparationLock, because another rebuild may have published
        // while this thread was waiting.
        val current = publishedCacheState
        if (preferExisting && current.sourceToken == token) {
            return@synchronized current.snapshot
        }
        repeat(3) {
            ShopDataScope.requirePublishedBinding(token)
            // Both counters are taken together under cacheLock, so they describe one moment.
            val (revisionBefore, mutationsBefore) = synchronized(cacheLock) {
                mutationRevision to activeMutations
            }
            // Room is read without cacheLock, so writers can start and finish during the read. The
            // revision check below detects that.
            val next = buildCacheSnapshot(database, token.shopId)
            val published = ShopDataScope.withPublishedBinding(token) {
                synchronized(cacheLock) {
                    // Stable only if no write was active at either end of the read and none
                    // started or ended in between. Example: revisionBefore 10, mutationsBefore 0,
                    // activeMutations 0 and mutationRevision still 10 means publish.
                    val stable = mutationsBefore == 0 &&
                        activeMutations == 0 &&
                        mutationRevision == revisionBefore
                    if (stable) publishCacheStateLocked(token, next)
                    stable
                }
            }
            // On an unstable read the loop repeats. After the third unstable read the method
            // throws, and the published state stays as it was.
            if (published) return@synchronized next
        }
        error("商品快照读取期间持续变动 token=$token，保留正式数据等待下一次读取")
    }

    /**
     * Callers must already hold cacheLock.
     */
    private fun publishCacheStateLocked(token: ShopDataScopeToken, nextSnapshot: GoodsInfoCacheSnapshot) {
        val currentState = publishedCacheState
        // An identical snapshot for the same token is not republished, so the revision does not
        // rise without a change.
        if (currentState.sourceToken == token && currentState.snapshot == nextSnapshot) return
        // The new revision is one above the current state, whichever token that state belonged to.
        publishedCacheState = GoodsInfoCacheState(token, currentState.revision + 1L, nextSnapshot)
    }

    /** 按去重后的 id 每 300 个一批读取本地定义。 */
    private fun <T> loadDefinitionRows(
        ids: List<Long>,
        load: (List<Long>) -> List<T>
    ): List<T> = ids.distinct().chunked(300).flatMap(load)

    /**
     * Collects goods, definitions and relations both from goods nodes and from the top-level
     * relation lists of the goodsInfo object, then merges duplicates.
     */
    private fun parseSingleGoodsPayload(
        dataList: JSONObject
    ): ParsedSingleGoodsPayload {
        // A payload without a goodsInfo object stops here with a NullPointerException, before any
        // database work.
        val goodsInfo = dataList.getJSONObject("goodsInfo")!!
        val goodsInfos = mutableListOf<GoodsInfoEntity>()
        val specifications = mutableListOf<GoodsSpecificationEntity>()
        val practiceCategories = mutableListOf<GoodsPracticeCategoryEntity>()
        val practices = mutableListOf<GoodsPracticeEntity>()
        val ingredientCategories = mutableListOf<GoodsIngredientCategoryEntity>()
        val ingredients = mutableListOf<GoodsIngredientEntity>()
        val assGoodsSpecificationList = mutableListOf<AssGoodsSpecificationEntity>()
        val assGoodsPracticeList = mutableListOf<AssGoodsPracticeEntity>()
        val assGoodsIngredientList = mutableListOf<AssGoodsIngredientEntity>()
        val assGoodsLabelList = mutableListOf<AssGoodsLabelEntity>()
        // Goods nodes can carry their own nested relation lists, which are parsed into the same
        // accumulators as the top-level lists below.
        goodsInfo.array("goodsInfoList").forEachObject { item ->
            parseGoodsNode(
                item, goodsInfos, specifications, practiceCategories,
                practices, ingredientCategories, ingredients,
                assGoodsSpecificationList, assGoodsPracticeList,
                assGoodsIngredientList, assGoodsLabelList
            )
        }
        // Top-level relation lists add to what the goods nodes produced. The same row may arrive
        // through both paths and is merged in uniqueCopies.
        goodsInfo.array("assGoodsSpecificationList").forEachObject { item ->
            parseAssSpecification(item, specifications, assGoodsSpecificationList)
        }
        goodsInfo.array("assGoodsPracticeList").forEachObject { item ->
            parseAssPractice(item, practiceCategories, practices, assGoodsPracticeList)
        }
        goodsInfo.array("assGoodsIngredientList").forEachObject { item ->
            parseAssIngredient(item, ingredientCategories, ingredients, assGoodsIngredientList)
        }
        goodsInfo.array("assGoodsLabelList").forEachObject { item ->
            assGoodsLabelList.add(item.toAssGoodsLabelEntity())
        }
        // Label relations are keyed by the goodsId and labelId pair, because the label relation
        // entity is built without an id field.
        return ParsedSingleGoodsPayload(
            uniqueCopies(goodsInfos) { it.id },
            uniqueCopies(specifications) { it.id },
            uniqueCopies(practiceCategories) { it.id },
            uniqueCopies(practices) { it.id },
            uniqueCopies(ingredientCategories) { it.id },
            uniqueCopies(ingredients) { it.id },
            uniqueCopies(assGoodsSpecificationList) { it.id },
            uniqueCopies(assGoodsPracticeList) { it.id },
            uniqueCopies(assGoodsIngredientList) { it.id },
            uniqueCopies(assGoodsLabelList) { it.goodsId to it.labelId }
        )
    }

    /**
     * groupBy keeps first-seen order. Example: two specification rows with id 5 that are equal
     * under BusinessDecimalSnapshotEquality.same collapse into the first one; if their names
     * differ, the call throws.
     */
    private fun <T, K> uniqueCopies(rows: List<T>, key: (T) -> K): List<T> = rows.groupBy(key).map { (id, group) ->
        require(group.all { BusinessDecimalSnapshotEquality.same(group.first(), it) }) { "商品定义重复且冲突 id=$id" }
        group.first()
    }

    /**
     * Appends one goods row and everything nested under it to the shared accumulators.
     */
    private fun parseGoodsNode(
        item: JSONObject,
        goods: MutableList<GoodsInfoEntity>,
        specifications: MutableList<GoodsSpecificationEntity>,
        practiceCategories: MutableList<GoodsPracticeCategoryEntity>,
        practices: MutableList<GoodsPracticeEntity>,
        ingredientCategories: MutableList<GoodsIngredientCategoryEntity>,
        ingredients: MutableList<GoodsIngredientEntity>,
        assGoodsSpecificationList: MutableList<AssGoodsSpecificationEntity>,
        assGoodsPracticeList: MutableList<AssGoodsPracticeEntity>,
        assGoodsIngredientList: MutableList<AssGoodsIngredientEntity>,
        assGoodsLabelList: MutableList<AssGoodsLabelEntity>
    ) {
        goods.add(item.toGoodsInfoEntity())
        item.array("assGoodsLabelList").forEachObject { label ->
            assGoodsLabelList.add(label.toAssGoodsLabelEntity())
        }
        item.array("assGoodsSpecificationList").forEachObject { relation ->
            parseAssSpecification(relation, specifications, assGoodsSpecificationList)
        }
        item.array("assGoodsPracticeList").forEachObject { relation ->
            parseAssPractice(relation, practiceCategories, practices, assGoodsPracticeList)
        }
        item.array("assGoodsIngredientList").forEachObject { relation ->
            parseAssIngredient(relation, ingredientCategories, ingredients, assGoodsIngredientList)
        }
    }

    /**
     * Each specification relation also yields a specification definition when it has a
     * specificationId. The definition takes its name and creator fields from the relation object.
     */
    private fun parseAssSpecification(
        item: JSONObject,
        specifications: MutableList<GoodsSpecificationEntity>,
        assGoodsSpecificationList: MutableList<AssGoodsSpecificationEntity>
    ) {
        assGoodsSpecificationList.add(item.toAssGoodsSpecificationEntity())
        item.toSpecificationEntityFromRelation()?.let(specifications::add)
    }

    /**
     * Nested goodsPractice and goodsPracticeCategory objects, when present, become definitions
     * alongside the relation.
     */
    private fun parseAssPractice(
        item: JSONObject,
        practiceCategories: MutableList<GoodsPracticeCategoryEntity>,
        practices: MutableList<GoodsPracticeEntity>,
        assGoodsPracticeList: MutableList<AssGoodsPracticeEntity>
    ) {
        assGoodsPracticeList.add(item.toAssGoodsPracticeEntity())
        item.getJSONObject("goodsPractice")?.let { practices.add(it.toPracticeEntity()) }
        item.getJSONObject("goodsPracticeCategory")?.let { practiceCategories.add(it.toPracticeCategoryEntity()) }
    }

    /**
     * Nested goodsIngredient and goodsIngredientCategory objects, when present, become definitions
     * alongside the relation.
     */
    private fun parseAssIngredient(
        item: JSONObject,
        ingredientCategories: MutableList<GoodsIngredientCategoryEntity>,
        ingredients: MutableList<GoodsIngredientEntity>,
        assGoodsIngredientList: MutableList<AssGoodsIngredientEntity>
    ) {
        assGoodsIngredientList.add(item.toAssGoodsIngredientEntity())
        item.getJSONObject("goodsIngredient")?.let { ingredients.add(it.toIngredientEntity()) }
        item.getJSONObject("goodsIngredientCategory")?.let {
            ingredientCategories.add(it.toIngredientCategoryEntity())
        }
    }

    /**
     * These reads are not in one transaction. prepareCache makes up for that by publishing only
     * reads that no write overlapped.
     */
    private fun buildCacheSnapshot(
        database: CoreRoomDatabase,
        shopId: Long
    ): GoodsInfoCacheSnapshot {
        val categories = database.goodsCategoryDao().getAll(shopId)
        val units = database.goodsUnitDao().getAll(shopId)
        val labels = database.goodsLabelDao().getAll(shopId)
        val goods = database.goodsInfoDao().getAll(shopId)
        val packages = database.goodsPackageDao().getAll(shopId)
        val specifications = database.goodsSpecificationDao().getAll(shopId)
        val practiceCategories = database.goodsPracticeCategoryDao().getAll(shopId)
        val practices = database.goodsPracticeDao().getAll(shopId)
        val ingredientCategories = database.goodsIngredientCategoryDao().getAll(shopId)
        val ingredients = database.goodsIngredientDao().getAll(shopId)
        // Id sets used to keep only relations whose two ends both exist in this snapshot.
        // Relations that point to a deleted goods row or definition are left out of the cache.
        val goodsIds = goods.map(GoodsInfoEntity::id).toSet()
        val packageIds = packages.map(GoodsPackageEntity::id).toSet()
        val specIds = specifications.map(GoodsSpecificationEntity::id).toSet()
        val practiceIds = practices.map(GoodsPracticeEntity::id).toSet()
        val ingredientIds = ingredients.map(GoodsIngredientEntity::id).toSet()
        val labelIds = labels.map(GoodsLabelEntity::id).toSet()
        return GoodsInfoCacheSnapshot(
            categories,
            units,
            labels,
            goods,
            packages,
            specifications,
            practiceCategories,
            practices,
            ingredientCategories,
            ingredients,
            database.assGoodsSpecificationDao().getAll(shopId)
                .filter { it.goodsId in goodsIds && it.specificationId in specIds }
                .groupBy { it.goodsId },
            database.assGoodsPracticeDao().getAll(shopId)
                .filter { it.goodsId in goodsIds && it.practiceId in practiceIds }
                .groupBy { it.goodsId },
            database.assGoodsIngredientDao().getAll(shopId)
                .filter { it.goodsId in goodsIds && it.ingredientId in ingredientIds }
                .groupBy { it.goodsId },
            database.assPackageGoodsDao().getAll(shopId)
                .filter { it.packageId in packageIds && it.goodsId in goodsIds }
                .groupBy { it.packageId ?: 0L },
            database.assGoodsLabelDao().getAll(shopId)
                .filter { it.goodsId in goodsIds && it.labelId in labelIds }
                .groupBy { it.goodsId }
        )
    }

    /**
     * The payload must be a JSONObject with an id key to count as a package object.
     */
    private fun Any.toSinglePackageObject(): JSONObject {
        val dataList = this as? JSONObject
        if (dataList != null && dataList.containsKey("id")) return dataList
        error("单套餐接口未返回套餐对象")
    }

    /**
     * One flag per relation list, telling whether the payload carried that list at all, even an
     * empty one.
     */
    private data class SingleGoodsRelationPresence(
        val specifications: Boolean,
        val practices: Boolean,
        val ingredients: Boolean,
        val labels: Boolean
    )

    /**
     * A list counts as present if its key appears either on the goodsInfo object (or on the
     * payload itself when goodsInfo is missing) or on the target goods node.
     */
    private fun JSONObject.singleGoodsRelationPresence(expectedGoodsId: Long): SingleGoodsRelationPresence {
        val goods = getJSONObject("goodsInfo") ?: this
        val goodsList = goods.getJSONArray("goodsInfoList")
            ?.filterIsInstance<JSONObject>()
            .orEmpty()
        /**
         * fastjson's getLongValue gives 0 for a missing id. Since expectedGoodsId is above zero,
         * nodes without an id never match.
         */
        val targetGoods = goodsList.firstOrNull { it.getLongValue("id") == expectedGoodsId }
        return SingleGoodsRelationPresence(
            specifications = goods.containsKey("assGoodsSpecificationList") ||
                targetGoods?.containsKey("assGoodsSpecificationList") == true,
            practices = goods.containsKey("assGoodsPracticeList") ||
                targetGoods?.containsKey("assGoodsPracticeList") == true,
            ingredients = goods.containsKey("assGoodsIngredientList") ||
                targetGoods?.containsKey("assGoodsIngredientList") == true,
            labels = goods.containsKey("assGoodsLabelList") ||
                targetGoods?.containsKey("assGoodsLabelList") == true
        )
    }

    /**
     * 只写入与本地同 key 行不同的远端行；insertMissingOnly 时跳过本地已存在的 key。
     *
     * 返回写入的行数。
     */
    private fun <T : Any, K> upsertChangedItems(
        database: CoreRoomDatabase,
        shopId: Long,
        remoteItems: List<T>,
        localItems: List<T>,
        keySelector: (T) -> K,
        insertMissingOnly: Boolean = false,
        insertAll: (List<T>) -> Unit
    ): Int {
        // An empty remote list returns 0 at once, without reading ownership or touching local
        // rows.
        if (remoteItems.isEmpty()) return 0
        // With duplicate local keys, associateBy keeps the last row.
        val localByKey = localItems.associateBy(keySelector)
        val itemsToApply = remoteItems.filter { remote ->
            val key = keySelector(remote)
            // Example: with insertMissingOnly set and local keys 1 and 2, remote keys 1, 2 and 3
            // leave only 3 to insert.
            if (insertMissingOnly && localByKey.containsKey(key)) return@filter false
            // A key with no local row is compared against null.
            !BusinessDecimalSnapshotEquality.same(localByKey[key], remote)
        }
        if (itemsToApply.isNotEmpty()) {
            // The ownership check covers only the rows that will actually be written.
            GoodsRowOwnership.requireSameOwners(database, shopId, itemsToApply)
            insertAll(itemsToApply)
        }
        // Returns the number of rows written. Rows that already match locally add nothing.
        return itemsToApply.size
    }

    /** 关系与本地不同时，先删除全部本地关系再写入远端关系；返回删除与写入的行数之和。 */
    private fun <T : Any> replaceRelations(
        database: CoreRoomDatabase,
        shopId: Long,
        remoteItems: List<T>,
        localItems: List<T>,
        insertAll: (List<T>) -> Unit,
        delete: (T) -> Unit
    ): Int {
        // Both checks run before the equality test, so remote relations that fail them throw even
        // when they match local rows.
        GoodsRowOwnership.requireSameOwners(database, shopId, remoteItems)
        GoodsRowOwnership.requireReferencedData(database, shopId, remoteItems)
        // The lists are compared in their given order, which is why applyRemoteSinglePackage sorts
        // both sides by id.
        if (BusinessDecimalSnapshotEquality.same(remoteItems, localItems)) return 0
        // All local relations are deleted before the insert. Example: 3 local and 2 differing
        // remote rows give a count of 5.
        localItems.forEach(delete)
        if (remoteItems.isNotEmpty()) insertAll(remoteItems)
        return localItems.size + remoteItems.size
    }

    /**
     * fastjson's getLongValue gives 0 for a missing value. getLong, getInteger, getBoolean and
     * getString give null, so those fields stay nullable in the entities.
     */
    private fun JSONObject.toGoodsCategoryEntity(): GoodsCategoryEntity =
        GoodsCategoryEntity(
            id = getLongValue("id"),
            pid = getLong("pid"),
            name = getString("name"),
            status = getBoolean("status"),
            sort = getInteger("sort"),
            level = getInteger("level"),
            deptId = resolveRelationDeptId()
        )

    private fun JSONObject.toGoodsUnitEntity(): GoodsUnitEntity =
        GoodsUnitEntity(
            id = getLongValue("id"),
            name = getString("name"),
            deptId = resolveRelationDeptId()
        )

    private fun JSONObject.toGoodsLabelEntity(): GoodsLabelEntity =
        GoodsLabelEntity(
            id = getLongValue("id"),
            type = getString("type"),
            name = getString("name"),
            deptId = resolveRelationDeptId(),
            createBy = getString("createBy"),
            createTime = getString("createTime")
        )

    private fun JSONObject.toSpecificationEntity(): GoodsSpecificationEntity =
        GoodsSpecificationEntity(
            id = getLongValue("id"),
            name = getString("name"),
            deptId = resolveRelationDeptId(),
            createBy = getString("createBy"),
            createTime = getString("createTime")
        )

    /**
     * Returns null when the relation has no specificationId, so no definition is added.
     */
    private fun JSONObject.toSpecificationEntityFromRelation(): GoodsSpecificationEntity? =
        getLong("specificationId")?.let {
            GoodsSpecificationEntity(
                id = it,
                name = getString("name"),
                deptId = resolveRelationDeptId(),
                createBy = getString("createBy"),
                createTime = getString("createTime")
            )
        }

    /**
     * A missing name becomes an empty string instead of null.
     */
    private fun JSONObject.toPracticeCategoryEntity(): GoodsPracticeCategoryEntity =
        GoodsPracticeCategoryEntity(
            id = getLongValue("id"),
            name = getString("name").orEmpty(),
            sort = getInteger("sort"),
            deptId = resolveRelationDeptId(),
            createBy = getString("createBy"),
            createTime = getString("createTime")
        )

    private fun JSONObject.toIngredientCategoryEntity(): GoodsIngredientCategoryEntity =
        GoodsIngredientCategoryEntity(
            id = getLongValue("id"),
            name = getString("name"),
            deptId = resolveRelationDeptId(),
            createBy = getString("createBy"),
            createTime = getString("createTime")
        )

    private fun JSONObject.toPracticeEntity(): GoodsPracticeEntity =
        GoodsPracticeEntity(
            id = getLongValue("id"),
            name = getString("name").orEmpty(),
            categoryId = getLongValue("categoryId"),
            categoryName = getString("categoryName"),
            priceType = getString("priceType").orEmpty(),
            price = getBigDecimal("price"),
            status = getBoolean("status"),
            deptId = resolveRelationDeptId(),
            createBy = getString("createBy"),
            createTime = getString("createTime"),
            updateBy = getString("updateBy"),
            updateTime = getString("updateTime")
        )

    /**
     * The inventory field, when present, is only logged. It is not copied into the entity.
     */
    private fun JSONObject.toIngredientEntity(): GoodsIngredientEntity {
        val id = getLongValue("id")
        val name = getString("name").orEmpty()
        if (containsKey("inventory")) {
            val inventory = this["inventory"]
            val strategy = getString("stockStrategy").orEmpty()
            CoreLogger.i(
                "GoodsInvTrace",
                "stage=backend_ingredient_payload id=$id name=$name inventory=$inventory stockStrategy=$strategy " +
                    "appliedToLocalInventory=false"
            )
        }
        return GoodsIngredientEntity(
            id = id,
            name = name,
            categoryId = getLongValue("categoryId"),
            categoryName = getString("categoryName"),
            price = getBigDecimal("price"),
            costPrice = getBigDecimal("costPrice"),
            remark = getString("remark"),
            stallId = getLong("stallId"),
            tempPriceChange = getBoolean("tempPriceChange"),
            manualDiscount = getBoolean("manualDiscount"),
            status = getBoolean("status"),
            image = getString("image"),
            deptId = resolveRelationDeptId(),
            stockStrategy = getString("stockStrategy"),
            createBy = getString("createBy"),
            createTime = getString("createTime"),
            updateBy = getString("updateBy"),
            updateTime = getString("updateTime")
        )
    }

    /**
     * Maps one goods node field by field. deptId comes from resolveRelationDeptId, not read
     * directly.
     */
    private fun JSONObject.toGoodsInfoEntity(): GoodsInfoEntity =
        GoodsInfoEntity(
            id = getLongValue("id"),
            categoryId = getLong("categoryId"),
            cover = getString("cover"),
            name = getString("name"),
            code = getString("code"),
            price = getBigDecimal("price"),
            taxes = getBigDecimal("taxes"),
            vipPrice = getBigDecimal("vipPrice"),
            discountStatus = getBoolean("discountStatus"),
            discountRate = getInteger("discountRate"),
            unitId = getLong("unitId"),
            stallId = getLong("stallId"),
            status = getBoolean("status"),
            hasSpecification = getBoolean("hasSpecification"),
            hasIngredient = getBoolean("hasIngredient"),
            ingredientLimit = getBoolean("ingredientLimit"),
            hasPractice = getBoolean("hasPractice"),
            requiredPractice = getBoolean("requiredPractice"),
            practiceMultiple = getBoolean("practiceMultiple"),
            weightDishes = getBoolean("weightDishes"),
            exclusive = getBoolean("exclusive"),
            remark = getString("remark"),
            makeTime = getInteger("makeTime"),
            ingredientMaxCount = getInteger("ingredientMaxCount"),
            dateRange = getString("dateRange"),
            weekRange = getString("weekRange"),
            timeRange = getString("timeRange"),
            tempPriceChange = getBoolean("tempPriceChange"),
            usedDiscount = getBoolean("usedDiscount"),
            minCount = getInteger("minCount"),
            incrementCount = getInteger("incrementCount"),
            description = getString("description"),
            stockStrategy = getString("stockStrategy"),
            deptId = resolveRelationDeptId(),
            createBy = getString("createBy"),
            createTime = getString("createTime"),
            updateBy = getString("updateBy"),
            updateTime = getString("updateTime")
        )

    /**
     * A missing id becomes 0. The single-package path then fails its dataId comparison.
     */
    private fun JSONObject.toGoodsPackageEntity(): GoodsPackageEntity =
        GoodsPackageEntity(
            id = getLongValue("id"),
            cover = getString("cover"),
            code = getString("code"),
            name = getString("name"),
            status = getBoolean("status"),
            price = getBigDecimal("price"),
            categoryId = getLong("categoryId"),
            description = getString("description"),
            stockStrategy = getString("stockStrategy"),
            deptId = resolveRelationDeptId(),
            createBy = getString("createBy"),
            createTime = getString("createTime")
        )

    /**
     * A missing status becomes true.
     */
    private fun JSONObject.toAssGoodsSpecificationEntity(): AssGoodsSpecificationEntity =
        AssGoodsSpecificationEntity(
            id = getLongValue("id"),
            deptId = resolveRelationDeptId(),
            goodsId = getLongValue("goodsId"),
            cover = getString("cover"),
            specificationId = getLongValue("specificationId"),
            price = getBigDecimal("price"),
            vipPrice = getBigDecimal("vipPrice"),
            discountStatus = getBoolean("discountStatus"),
            discountRate = getInteger("discountRate"),
            costPrice = getBigDecimal("costPrice"),
            status = getBoolean("status") ?: true,
            stockStrategy = getString("stockStrategy"),
            createBy = getString("createBy"),
            createTime = getString("createTime")
        )

    /** 远端规格关系沿用本地同 id 关系的状态；本地与远端都没有状态时视为启用。 */
    private fun preserveLocalStatuses(
        remoteItems: List<AssGoodsSpecificationEntity>,
        localItems: List<AssGoodsSpecificationEntity>
    ): List<AssGoodsSpecificationEntity> {
        // Example: local id 7 with status false and remote id 7 with status true gives false. A
        // new remote id 9 with a null status gives true.
        val localById = localItems.associateBy { it.id }
        return remoteItems.map { remote ->
            remote.copy(status = localById[remote.id]?.status ?: remote.status ?: true)
        }
    }

    private fun JSONObject.toAssGoodsPracticeEntity(): AssGoodsPracticeEntity =
        AssGoodsPracticeEntity(
            id = getLongValue("id"),
            deptId = resolveRelationDeptId(),
            goodsId = getLongValue("goodsId"),
            practiceId = getLongValue("practiceId"),
            createBy = getString("createBy"),
            createTime = getString("createTime")
        )

    private fun JSONObject.toAssGoodsIngredientEntity(): AssGoodsIngredientEntity =
        AssGoodsIngredientEntity(
            id = getLongValue("id"),
            deptId = resolveRelationDeptId(),
            goodsId = getLongValue("goodsId"),
            ingredientId = getLongValue("ingredientId"),
            maxCount = getInteger("maxCount")
        )

    /**
     * The id must be positive; requirePositive both checks it and supplies the value.
     */
    private fun JSONObject.toAssPackageGoodsEntity(): AssPackageGoodsEntity =
        AssPackageGoodsEntity(
            id = SingleGoodsPayload.requirePositive(this, "id"),
            deptId = resolveRelationDeptId(),
            packageId = getLong("packageId"),
            goodsId = getLong("goodsId"),
            quantity = getInteger("quantity"),
            price = getBigDecimal("price"),
            goodsName = getString("goodsName"),
            stallId = getLong("stallId")
        )

    /**
     * No id field, which is why uniqueCopies keys label relations by the goodsId and labelId pair.
     */
    private fun JSONObject.toAssGoodsLabelEntity(): AssGoodsLabelEntity =
        AssGoodsLabelEntity(
            deptId = resolveRelationDeptId(),
            goodsId = getLongValue("goodsId"),
            labelId = getLongValue("labelId"),
            labelName = getString("labelName")
        )

    /** 由 ShopDataScope 解析载荷中 deptId 对应的店铺归属。 */
    private fun JSONObject.resolveRelationDeptId(): Long =
        ShopDataScope.resolveIncomingShopId(get("deptId")?.toString()?.toLongOrNull())

    /**
     * Skips elements that are not JSONObjects, such as nulls or numbers.
     */
    private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        forEach { item -> (item as? JSONObject)?.let(block) }
    }

    /**
     * A missing key gives an empty array, so parsing treats an absent list like an empty one. The
     * presence flags keep the two apart.
     */
    private fun JSONObject.array(key: String): JSONArray {
        return getJSONArray(key) ?: JSONArray()
    }

}
