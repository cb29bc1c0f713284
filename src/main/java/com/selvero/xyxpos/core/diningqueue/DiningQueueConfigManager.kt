/*
 * Stores the dining-queue configuration for a shop as one JSON key-value row and mirrors the bound
 * shop's committed row into an in-memory cache tagged with the scope token. observeCommitted
 * restarts on each binding generation and re-reads the row whenever Room invalidates
 * core_key_value, which is what peek and resetPlans read. refresh fetches a config, encodes it
 * and, while holding refreshLock, writes it in a shop-scoped transaction only when the JSON text
 * differs. It also stores a reset slot when the reset schedule changed. encode and decode form the
 * JSON round trip shared by the write and read paths.
 */
package com.selvero.xyxpos.core.diningqueue

import androidx.room.InvalidationTracker
import com.selvero.xyxpos.core.coroutine.collectLatestIsolated
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

internal object DiningQueueConfigManager {
    /**
     * Pairs the decoded config with the raw JSON and the token it was read under; raw is kept for
     * change detection, and config is null when the row is absent.
     */
    private data class CachedConfig(
        val token: ShopDataScopeToken,
        val config: DiningQueueConfig?,
        val raw: String?
    )

    /**
     * Null while no shop is bound or a new generation is still loading; readers must match the
     * token before trusting config.
     */
    private val cache = MutableStateFlow<CachedConfig?>(null)
    /**
     * Serializes refreshes so two fetch-and-write cycles never interleave their checks and writes.
     */
    private val refreshLock = Mutex()

    /**
     * A cache entry from another binding yields null rather than another shop's config.
     */
    fun peek(token: ShopDataScopeToken): DiningQueueConfig? = ShopDataScope.withPublishedBinding(token) {
        cache.value?.takeIf { it.token == token }?.config
    }

    internal fun resetPlans(): Flow<Pair<ShopDataScopeToken, DiningQueueResetSchedule>?> =
        cache.map { cached ->
            val rules = cached?.config?.rules
            // Because this maps the StateFlow, every cache replacement emits again, including a
            // null when the cache is cleared.
            val schedule = rules?.resetSchedule()
            if (cached == null || rules == null || schedule == null) {
                null
            } else {
                cached.token to schedule
            }
        }

    // Mirrors the committed config of the currently bound shop into the in-memory cache.
    suspend fun observeCommitted() = withContext(Dispatchers.IO) {
        // Clearing the cache on each generation keeps readers from seeing the previous shop's
        // config while the new one loads.
        collectLatestIsolated(ShopDataScope.bindingGenerationState) { authorityGeneration ->
            cache.value = null
            val authority = ShopDataScope.captureTokenOrNull() ?: return@collectLatestIsolated
            // If the binding already moved past this generation, nothing is loaded here; the newer
            // generation value drives its own pass.
            if (authority.generation != authorityGeneration) return@collectLatestIsolated

            val db = CoreDatabaseManager.database
            val tracker = db.invalidationTracker
            // Scoped to one generation, so a newly bound shop always publishes once even if its
            // raw text matches the last shop's.
            var previous: CachedConfig? = null
            val invalidations = callbackFlow {
                val observer = object : InvalidationTracker.Observer("core_key_value") {
                    override fun onInvalidated(tables: Set<String>) {
                        trySend(Unit)
                    }
                }
                tracker.addObserver(observer)
                // Forces the first read immediately instead of waiting for a table change.
                trySend(Unit)
                awaitClose { tracker.removeObserver(observer) }
            }.buffer(Channel.CONFLATED)
            collectLatestIsolated(invalidations) {
                val raw = db.coreKeyValueDao().getByKey(storageKey(authority.shopId))?.value
                val last = previous
                // Any write to core_key_value invalidates, including other keys, so unchanged raw
                // text skips decode and publish.
                if (last != null && last.raw == raw) return@collectLatestIsolated
                // A missing row caches a null config; a decode failure throws out of this
                // collector instead of publishing.
                val cached = CachedConfig(
                    token = authority,
                    config = raw?.let { decode(it, authority.shopId) },
                    raw = raw
                )
                ShopDataScope.withPublishedBinding(authority) { cache.value = cached }
                previous = cached
                CoreLogger.i("DiningQueueConfig", "排队配置内存已更新 token=$authority config=$raw")
            }
        }
    }

    suspend fun load(token: ShopDataScopeToken): DiningQueueConfig? = withContext(Dispatchers.IO) {
        // The token is checked after the read so a result for a binding that changed mid-read is
        // not handed back.
        read(CoreDatabaseManager.database, token.shopId)
            .also { ShopDataScope.requireUnchanged(token) }
    }

    internal fun read(db: CoreRoomDatabase, shopId: Long): DiningQueueConfig? {
        // A missing row returns null, while malformed JSON throws from decode.
        val raw = db.coreKeyValueDao().getByKey(storageKey(shopId))?.value ?: return null
        return decode(raw, shopId)
    }

    // Origin and authority are checked before and after acquiring the lock.
    suspend fun refresh(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit = {}
    ): Boolean {
        // Checked once before waiting and again after acquiring the lock, since the binding or
        // origin can change while queued.
        validateOrigin()
        val validateAuthority = DiningQueueRepository.captureAuthority(token)
        return refreshLock.withLock {
            validateOrigin()
            validateAuthority()
            refreshCommitted(token, validateOrigin, validateAuthority)
        }
    }

    private suspend fun refreshCommitted(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        validateAuthority: () -> Unit
    ): Boolean {
        val db = CoreDatabaseManager.database
        // The fetch happens before the transaction opens, so no transaction stays open over it,
        // although refreshLock is still held.
        val fetched = fetchDiningQueueConfig(token)
        return withContext(Dispatchers.IO) {
            val nextRaw = encode(fetched)
            MasterBusinessHandoff.executeBusiness {
                val context = currentCoroutineContext()
                ShopScopedDatabaseTransaction.run(
                    db,
                    token,
                    {
                        // Run as the transaction's guard, so cancellation or a changed origin or
                        // authority aborts before anything is written.
                        context.ensureActive()
                        validateOrigin()
                        validateAuthority()
                    }
                ) {
                    writeIfChanged(db, token, nextRaw, fetched)
                }
            }
        }
    }

    private fun writeIfChanged(
        db: CoreRoomDatabase,
        token: ShopDataScopeToken,
        nextRaw: String,
        config: DiningQueueConfig
    ): Boolean {
        val dao = db.coreKeyValueDao()
        val key = storageKey(token.shopId)
        val previousRaw = dao.getByKey(key)?.value
        // Equal text means no write and a false result; encode sorts the number and desk lists so
        // their order alone never counts as a change.
        if (previousRaw == nextRaw) return false
        val configEntity = CoreKeyValueEntity(key, nextRaw)
        var nextSchedule = config.rules.resetSchedule()
        // An unreadable old row is logged and treated as having no schedule, so it counts as a
        // schedule change instead of blocking the write.
        val previousSchedule = previousRaw?.let { raw ->
            try {
                decode(raw, token.shopId).rules.resetSchedule()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                CoreLogger.e("DiningQueueConfig", "读取旧归零计划失败 token=$token config=$previousRaw", e)
                null
            }
        }
        // Only record a reset slot when the schedule actually changed.
        if (nextSchedule == previousSchedule) nextSchedule = null
        // Example: with unchanged reset times nextSchedule is nulled above, slot is null and only
        // the config row is written.
        val slot = nextSchedule?.latestSlot(System.currentTimeMillis())
        val slotEntity = slot?.let {
            CoreKeyValueEntity(
                DiningQueueRepository.resetSlotKey(token.shopId),
                it.key
            )
        }
        // Config and slot are written in one batch, then the same entries go to the replication
        // hook when one is set.
        val entries = listOfNotNull(configEntity, slotEntity)
        dao.insertOrReplaceAll(entries)
        DiningQueueReplication.persist?.invoke(
            db,
            token,
            DiningQueueChange(
                values = entries
            )
        )
        return true
    }

    fun encode(config: DiningQueueConfig): String {
        val rules = config.rules
        val setting = JSONObject()
            .put("deptId", rules.deptId)
            .put("startNumber", rules.startNumber)
            .put("overNumberRule", if (rules.deferCount == null) "VOID" else "DEFER")
            .put("deferCount", rules.deferCount)
            .put("skipEnabled", rules.skippedNumbers.isNotEmpty())
            .put("skippedNumbers", JSONArray(rules.skippedNumbers.sorted()))
            .put("autoResetEnabled", rules.resetTimes.isNotEmpty())
            .put("resetTimes", JSONArray(rules.resetTimes.sorted()))
            .put("timeZone", rules.timeZone)
            .put("showEstimatedWait", rules.averageWaitMinutes != null)
            .put("averageWaitMinutes", rules.averageWaitMinutes)
            .put("announcementTemplate", rules.announcementTemplate)
            .put("ticketNote", rules.ticketNote)
        // Every group repeats the rules' deptId and is marked configured.
        val groups = config.groups.map { group ->
            JSONObject()
                .put("deptId", rules.deptId)
                .put("configured", true)
                .put("id", group.id)
                .put("deskModelId", group.deskModelId)
                .put("name", group.name)
                .put("prefix", group.prefix)
                .put("minPeople", group.minPeople)
                .put("maxPeople", group.maxPeople)
                .put("deskIds", JSONArray(group.deskIds.sorted()))
        }
        return JSONObject().put("setting", setting).put("groups", JSONArray(groups)).toString()
    }

    fun decode(raw: String, shopId: Long): DiningQueueConfig {
        val obj = JSONObject(raw)
        // getJSONArray and getJSONObject throw when groups or setting is absent, so a partial row
        // fails rather than decoding to defaults.
        val groupsArr = obj.getJSONArray("groups")
        val settingObj = obj.getJSONObject("setting")
        val rules = decodeDiningQueueRules(settingObj, shopId)
        val groups = buildList {
            for (index in 0 until groupsArr.length()) {
                add(decodeDiningQueueGroup(groupsArr.getJSONObject(index), shopId))
            }
        }
        return DiningQueueConfig(rules, groups)
    }

    /**
     * One row per shop, for example shop 42 uses the key dining_queue_config:42.
     */
    fun storageKey(shopId: Long): String = "dining_queue_config:$shopId"
}
