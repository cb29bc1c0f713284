/*
 * Keeps each shop's business-settlement time configuration available offline. The raw server body
 * is stored per shop in the key-value table, and a parsed snapshot is kept in a shop-scoped memory
 * cache. Reads go through loadCachedSnapshot, which fills the memory cache from the stored body.
 * Writes go through publishRaw, which stores the body, reseeds the memory cache and bumps
 * cacheRevision so observeCached reloads. The order-mutation authority mode decides whether data
 * comes from the backend API or from BusinessTimeCommands. Most steps re-check the ShopDataScope
 * token, so a shop switch during an operation throws instead of mixing shops.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.selvero.xyxpos.core.cache.ShopScopedRevisionCache
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreOnlineCapability
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.update

import org.json.JSONObject

object ShopBusinessTimeRepository {

    private const val TAG = "mBusinessTime"

    private val apiService: ShopBusinessTimeApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(ShopBusinessTimeApiService::class.java, CoreNetwork.currentBaseUrl())
    }
    /**
     * Revision counter that observeCached maps over. publishRaw and clearMemoryCache increment it.
     * As a StateFlow it replays its current value, so a new collector loads once straight away.
     */
    private val cacheRevision = MutableStateFlow(0L)
    private val memoryCache = ShopScopedRevisionCache<Unit, ShopBusinessTimeRecordSnapshot?>()
    /**
     * Serialises the database write and memory-cache reseed inside publishRaw, so two concurrent
     * publishes cannot interleave their clear and load steps.
     */
    private val cacheWriteLock = Any()

    /**
     * mapLatest cancels a load still in progress when a newer revision arrives. The scope check
     * before the try lets a scope failure end the flow. Other exceptions thrown inside the try are
     * logged and emitted as null, so the flow keeps running.
     */
    fun observeCached(token: ShopDataScopeToken): Flow<ShopBusinessTimeRecordSnapshot?> {
        return cacheRevision
            .mapLatest {
                ShopDataScope.requireUnchanged(token)
                try {
                    loadCached(token).also { ShopDataScope.requireUnchanged(token) }
                } catch (throwable: CancellationException) {
                    throw throwable
                } catch (throwable: Exception) {
                    CoreLogger.e(TAG, "读取营业日展示配置失败 token=$token", throwable)
                    null
                }
            }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Reads the cache first so there is always a fallback. LOCAL_AUTHORITY with a usable backend
     * fetches through refreshFromRemote. REMOTE_AUTHORITY sends a CURRENT command and publishes
     * the returned raw body. Any other mode, or LOCAL_AUTHORITY while offline, returns the cache
     * without a network call.
     */
    suspend fun refreshOrLoadCached(
        expectedToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): ShopBusinessTimeRecordSnapshot? {
        return withContext(Dispatchers.IO) {
            CoreDatabaseManager.awaitInitialized()
            ShopDataScope.requireUnchanged(expectedToken)
            val cachedSnapshot = loadCachedSnapshot(expectedToken)
            val authority = OrderSyncBridge.resolveOrderMutationAuthority(expectedToken)
            if (authority != OrderMutationAuthorityMode.LOCAL_AUTHORITY &&
                authority != OrderMutationAuthorityMode.REMOTE_AUTHORITY
            ) {
                cachedSnapshot
            } else {
                if (authority == OrderMutationAuthorityMode.LOCAL_AUTHORITY &&
                    !CoreOnlineCapability.canUseBackend()
                ) {
                    return@withContext cachedSnapshot
                }
                runCatching {
                    if (authority != OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
                        refreshFromRemote(expectedToken)
                    } else {
                        val payload = BusinessTimeCommands.send(
                            JSONObject().put("operation", "CURRENT"),
                            expectedToken
                        ) as JSONObject
                        // When "raw" is missing or null, publishRaw is skipped and the result of
                        // this branch is null.
                        payload.takeIf { !it.isNull("raw") }
                            ?.getString("raw")
                            ?.let { rawBody -> publishRaw(rawBody, expectedToken) }
                    }
                }.getOrElse { throwable ->
                    if (throwable is CancellationException) throw throwable
                    CoreLogger.e(
                        TAG,
                        "营业结算时间刷新失败，继续使用同店缓存 shopId=${expectedToken.shopId} " +
                            "error=${throwable.message.orEmpty()}",
                        throwable
                    )
                    // The token is re-checked before falling back, so a cached snapshot from the
                    // previous shop is never returned after a switch; the check throws instead.
                    ShopDataScope.requireUnchanged(expectedToken)
                    cachedSnapshot
                }
            }
        }
    }

    suspend fun loadCached(
        expectedToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ): ShopBusinessTimeRecordSnapshot? {
        return withContext(Dispatchers.IO) {
            CoreDatabaseManager.awaitInitialized()
            loadCachedSnapshot(expectedToken)
        }
    }

    /**
     * Does not await database initialisation, so the caller must already have done that and be off
     * the main thread, as loadCachedBusinessDay is.
     */
    internal fun loadCachedInCurrentThread(token: ShopDataScopeToken): ShopBusinessTimeRecordSnapshot? {
        ShopDataScope.requireUnchanged(token)
        val snapshot = loadCachedSnapshot(token)
        ShopDataScope.requireUnchanged(token)
        return snapshot
    }

    /**
     * requireMaster runs before and after the blocking request, so a role change during the call
     * stops the body from being published. use closes the response body.
     */
    internal fun refreshFromRemote(expectedToken: ShopDataScopeToken): ShopBusinessTimeRecordSnapshot {
        BusinessTimeCommands.requireMaster(expectedToken)
        val rawBody = apiService.getLastInfo().blockingGetNetwork().use { it.string() }
        BusinessTimeCommands.requireMaster(expectedToken)
        return publishRaw(rawBody, expectedToken)
    }

    /**
     * Returns the stored string unparsed and bypasses the memory cache.
     */
    internal fun loadCachedRaw(token: ShopDataScopeToken): String? {
        ShopDataScope.requireUnchanged(token)
        return CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(cacheKeyForShop(token.shopId))
            ?.value
            .also { ShopDataScope.requireUnchanged(token) }
    }

    /**
     * Parsing happens before the lock, so a malformed body throws before anything is stored or
     * cleared. Inside the lock the body is written in a scoped transaction. The memory cache is
     * then cleared and seeded with the already-parsed snapshot. The revision is bumped only after
     * the snapshot is stored.
     */
    internal fun publishRaw(
        rawBody: String,
        expectedToken: ShopDataScopeToken
    ): ShopBusinessTimeRecordSnapshot {
        ShopDataScope.requireUnchanged(expectedToken)
        val snapshot = parseShopBusinessTimeResponse(rawBody, expectedToken.shopId)
        val cachedSnapshot = synchronized(cacheWriteLock) {
            val database = CoreDatabaseManager.database
            ShopScopedDatabaseTransaction.run(database, expectedToken, { }) {
                database.coreKeyValueDao().insertOrReplace(
                    CoreKeyValueEntity(
                        cacheKeyForShop(expectedToken.shopId),
                        rawBody
                    )
                )
            }
            memoryCache.clear()
            memoryCache.getOrLoad(expectedToken, { }) {
                ShopDataScope.requireUnchanged(expectedToken)
                snapshot
            }
        }
        CoreLogger.network(
            TAG,
            "营业结算时间刷新成功 shopId=${expectedToken.shopId} recordId=${snapshot.recordId} " +
                "details=${snapshot.details.size}"
        )
        // getOrLoad has a nullable result type, so a null here becomes an
        // IllegalArgumentException.
        requireNotNull(cachedSnapshot) {
            "营业结算时间远端快照发布后为空 shopId=${expectedToken.shopId}"
        }
        // Bumped after the write, so observers reload and find the new snapshot.
        cacheRevision.update { revision -> revision + 1L }
        return cachedSnapshot
    }

    /**
     * Goes to the database only when the memory cache has no entry for this token. A missing row
     * and a blank body both yield null. A stored body that fails to parse is logged with its
     * content and also yields null.
     */
    private fun loadCachedSnapshot(
        expectedToken: ShopDataScopeToken
    ): ShopBusinessTimeRecordSnapshot? {
        return memoryCache.getOrLoad(expectedToken, { }) {
            ShopDataScope.requireUnchanged(expectedToken)
            val rawBody = CoreDatabaseManager.database.coreKeyValueDao()
                .getByKey(cacheKeyForShop(expectedToken.shopId))
                ?.value
                .orEmpty()
            ShopDataScope.requireUnchanged(expectedToken)
            if (rawBody.isBlank()) {
                return@getOrLoad null
            }
            runCatching {
                parseShopBusinessTimeResponse(rawBody, expectedToken.shopId)
            }.onFailure { throwable ->
                CoreLogger.e(
                    TAG,
                    "营业结算时间同店缓存无效 token=$expectedToken rawBody=$rawBody",
                    throwable
                )
            }.getOrNull()
        }
    }

    /**
     * Bumping the revision makes active observers reload from the database.
     */
    fun clearMemoryCache() {
        memoryCache.clear()
        cacheRevision.update { revision -> revision + 1L }
    }

    /**
     * For example, shopId 42 gives "real_data.shop_business_time.42.raw". A shopId of 0 or below
     * throws IllegalArgumentException.
     */
    internal fun cacheKeyForShop(shopId: Long): String {
        require(shopId > 0) { "营业结算时间缓存缺少有效门店编号" }
        return "real_data.shop_business_time.$shopId.raw"
    }

    /**
     * The shop's time zone is used only when the loaded shop info has the token's shopId;
     * otherwise null is passed. With no cached snapshot the result is null.
     */
    suspend fun loadCachedBusinessDay(token: ShopDataScopeToken): String? {
        return withContext(Dispatchers.IO) {
            CoreDatabaseManager.awaitInitialized()
            val snapshot = loadCachedInCurrentThread(token) ?: return@withContext null
            val shop = ShopInfoManager.loadShopInfo()?.takeIf { it.id == token.shopId }
            resolveShopBusinessDay(
                snapshot,
                token.shopId,
                shop?.timeZone,
                System.currentTimeMillis()
            ).also { ShopDataScope.requireUnchanged(token) }
        }
    }

    /**
     * page is 1-based and must be positive. REMOTE_AUTHORITY delegates to a HISTORY command that
     * reports hasMore itself. Other modes call the history API directly and need master status.
     */
    suspend fun loadHistoryPage(
        page: Int,
        token: ShopDataScopeToken
    ): ShopBusinessTimeHistoryPage {
        return withContext(Dispatchers.IO) {
            require(page > 0)
            ShopDataScope.requireUnchanged(token)
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
                BusinessTimeCommands.requireMaster(token)
                // 20 records per page
                val rawBody = apiService.getHistory(token.shopId, page, 20).blockingGetNetwork().use {
                    it.string()
                }
                val data = CoreResponseBodyParser.requireSuccess(rawBody).body.getJSONObject("data")
                    ?: error("营业日历史缺少分页数据")
                val details = data.getJSONArray("records")
                    ?: error("营业日历史缺少 records")
                val snapshots = buildList {
                    for (index in 0 until details.size) {
                        // Each record is wrapped in a success envelope of code 0, ok true and the
                        // record as data, so the single-response parser can be reused per record.
                        val recordPayload = com.alibaba.fastjson.JSONObject().apply {
                            put("code", 0)
                            put("ok", true)
                            put("data", details.getJSONObject(index))
                        }.toJSONString()
                        addAll(parseShopBusinessTimeResponse(recordPayload, token.shopId).details)
                    }
                }.distinctBy { it.businessDate }
                ShopDataScope.requireUnchanged(token)
                val pages = requireNotNull(data.getLong("pages")) { "营业日历史缺少总页数" }
                BusinessTimeCommands.requireMaster(token)
                require(pages >= 0L)
                // hasMore is page < pages: page 2 of 3 gives true, and page 3 of 3 gives false.
                ShopBusinessTimeHistoryPage(snapshots, page < pages)
            } else {
                val payload = BusinessTimeCommands.send(
                    JSONObject()
                        .put("operation", "HISTORY")
                        .put("page", page),
                    token
                ) as JSONObject
                val details = payload.getJSONArray("details")
                val snapshots = List(details.length()) { index ->
                    BusinessTimeCommands.decodeDetail(details.getJSONObject(index), token)
                }
                ShopBusinessTimeHistoryPage(snapshots, payload.getBoolean("hasMore"))
            }
        }
    }

    /**
     * Non-remote modes fetch the date's detail from the API and re-check scope and master status
     * after parsing. REMOTE_AUTHORITY sends a DETAIL command and decodes its "detail" object with
     * the requested date.
     */
    suspend fun loadHistoryDetail(
        date: String,
        token: ShopDataScopeToken
    ): ShopBusinessTimeDetailSnapshot {
        return withContext(Dispatchers.IO) {
            ShopDataScope.requireUnchanged(token)
            if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.REMOTE_AUTHORITY) {
                BusinessTimeCommands.requireMaster(token)
                val rawBody = apiService.getLastDetail(date).blockingGetNetwork().use { it.string() }
                parseShopBusinessTimeHistoryDetail(rawBody, token.shopId, date)
                    .also {
                        ShopDataScope.requireUnchanged(token)
                        BusinessTimeCommands.requireMaster(token)
                    }
            } else {
                val payload = BusinessTimeCommands.send(
                    JSONObject()
                        .put("operation", "DETAIL")
                        .put("date", date),
                    token
                ) as JSONObject
                BusinessTimeCommands.decodeDetail(payload.getJSONObject("detail"), token, date)
            }
        }
    }
}
