/*
 * Keeps a per-shop registry of staff login sessions, one per device sn, plus a record of removed
 * session ids with their removal time. Both live in memory and in two JSON rows of the core
 * key-value table. initialize loads the rows once per scope token and merges in any memory changes
 * made meanwhile. Persisting writes go through changePersistedSnapshot, which computes the next
 * snapshot under registryLock, writes both rows in a transaction, then republishes to memory with
 * a three-way merge. A generation counter, advanced on shop change and after writes, lets
 * in-flight restores and writes see that memory moved and skip publishing. Local logins can also
 * be published in memory only and rolled back; a master device exports a full snapshot that other
 * devices replace theirs from.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 员工登录注册表：按店铺在内存中维护各设备的登录会话与已退出会话，并持久化到核心键值表。
 */
object StaffLoginSessionRegistry {
    private const val TAG = "StaffLoginSessionRegistry"
    /**
     * Removal records are kept for 24 h = 86,400,000 ms; initialize keeps an entry exactly that
     * old, while pruneRemovedSessions drops only entries strictly older.
     */
    private const val REMOVED_SESSION_TTL_MILLIS = 24 * 60 * 60 * 1000L

    /**
     * JSON field names shared by toJsonObject, toLoginSession and the removed-session codec;
     * renaming one makes rows written earlier decode with that field missing, and required fields
     * then fail.
     */
    private const val KEY_SHOP_ID = "shop_id"
    private const val KEY_STAFF_ID = "staff_id"
    private const val KEY_STAFF_NAME = "staff_name"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_SN = "sn"
    private const val KEY_DEVICE_NAME = "device_name"
    private const val KEY_STARTED_AT_MILLIS = "started_at_millis"
    private const val KEY_REMOVED_AT_MILLIS = "removed_at_millis"

    /**
     * registryLock guards the in-memory fields and initializationGeneration; persistenceLock
     * serializes database writes. Paths needing both take persistenceLock, then
     * ShopDataScope.withUnchanged, then registryLock, so new code should keep that order.
     */
    private val registryLock = Any()
    private val persistenceLock = Any()
    /**
     * Initialization runs through this gate keyed by the scope token paired with the generation
     * read at call time, so a call made after a generation bump uses a new key.
     */
    private val initializationGate = KeyedSuspendOperationGate<Pair<ShopDataScopeToken, Long>>()

    /**
     * Always replaced as a whole read-only map under registryLock, and read without the lock by
     * snapshot and findOnlineConflicts through the volatile reference.
     */
    @Volatile
    private var sessionsBySn: Map<String, PosStaffLoginSession> = emptyMap()
    /**
     * Session id to the millis at which it was removed; upsert and local publication refuse such
     * ids, and every merge drops sessions carrying them.
     */
    @Volatile
    private var removedSessionIds: Map<String, Long> = emptyMap()
    /**
     * initialized means memory holds a cache for initializedShopId, which may be empty and not yet
     * loaded; restoredScopeToken is set only once stored rows were merged by initialize or
     * replaced by a master snapshot.
     */
    @Volatile
    private var initialized = false
    @Volatile
    private var initializedShopId: Long? = null
    @Volatile
    private var restoredScopeToken: ShopDataScopeToken? = null
    /**
     * Not volatile: every read and write of it happens inside registryLock.
     */
    private var initializationGeneration = 0L

    /**
     * Returns at once when this token is already restored. Throws IllegalStateException from check
     * when the generation moved after this call read it and no other path restored this token; if
     * another path did restore it, this result is discarded silently.
     */
    suspend fun initialize() {
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        if (restoredScopeToken == token) return
        val generation = synchronized(registryLock) { initializationGeneration }
        initializationGate.runExclusive(token to generation) {
            ShopDataScope.requireUnchanged(token)
            if (restoredScopeToken == token) return@runExclusive
            synchronized(registryLock) {
                check(generation == initializationGeneration) { "员工注册表恢复已失效" }
            }
            // The database read runs on the IO dispatcher without any lock held, so logins and
            // removals may change memory meanwhile; the merge below absorbs them.
            val restored = withContext(Dispatchers.IO) {
                val sessionsKey = databaseSessionsKey(shopId)
                val removedKey = databaseRemovedSessionsKey(shopId)
                val rows = CoreDatabaseManager.database.coreKeyValueDao().getByKeys(
                    keys = listOf(sessionsKey, removedKey),
                ).associate { it.key to it.value }
                ShopDataScope.requireUnchanged(token)
                // A missing row counts as "[]"; a row that is not a JSON array rethrows its
                // JSONException out of initialize, while bad elements are skipped.
                val databaseSessionsBySn = decodeSessions(rows[sessionsKey] ?: "[]", shopId)
                    .associateBy { it.sn }
                // Expired removal records are dropped on load; e.g. one removed 25 hours ago
                // (90,000,000 ms) is gone, so a session with that id could be accepted again.
                val databaseRemovedSessions = decodeRemovedSessions(rows[removedKey] ?: "[]", shopId)
                    .filterValues { removedAtMillis ->
                        System.currentTimeMillis() - removedAtMillis <= REMOVED_SESSION_TTL_MILLIS
                    }
                databaseSessionsBySn to databaseRemovedSessions
            }
            // 把读取数据库期间内存中新增的登录与退出记录合并到数据库状态后再发布。
            synchronized(persistenceLock) {
                ShopDataScope.withUnchanged(token) {
                    synchronized(registryLock) {
                        // Passing with a changed generation is possible only when another path
                        // already restored this token; then that result stands and this one is not
                        // published.
                        check(generation == initializationGeneration || restoredScopeToken == token) { "员工注册表恢复已失效" }
                        if (generation != initializationGeneration) {
                            return@withUnchanged
                        }
                        // Removal times merge by the later value: stored {a: 100} and memory {a:
                        // 200, b: 50} give {a: 200, b: 50}; sessions with any of those ids are
                        // then filtered out.
                        val removedIds = restored.second.keys + removedSessionIds.keys
                        val removedRightTimes = removedIds.associateWith { sessionId ->
                            maxOf(restored.second[sessionId] ?: 0L, removedSessionIds[sessionId] ?: 0L)
                        }
                        // On the same sn the in-memory session replaces the stored one.
                        sessionsBySn = (restored.first + sessionsBySn)
                            .filterValues { it.sessionId !in removedRightTimes }
                        removedSessionIds = removedRightTimes
                        initializedShopId = shopId
                        initialized = true
                        restoredScopeToken = token
                    }
                }
            }
        }
    }

    /**
     * Returns true only when something was written. An invalid session, a shop other than the
     * captured token's, a removed id, or a session equal to the one already at its sn returns
     * false without a write.
     */
    fun upsert(session: PosStaffLoginSession): Boolean {
        if (!session.isRegistrySessionValid()) return false
        val token = ShopDataScope.captureToken()
        return changePersistedSnapshot(token) { snapshot ->
            val removedIds = snapshot.removedSessionIds
            if (session.shopId != token.shopId || removedIds.containsKey(session.sessionId)) {
                return@changePersistedSnapshot null to false
            }
            // A null snapshot tells changePersistedSnapshot to skip the write, the memory update
            // and the generation bump.
            if (snapshot.sessionsBySn[session.sn] == session) {
                return@changePersistedSnapshot null to false
            }
            snapshot.copy(sessionsBySn = (snapshot.sessionsBySn + (session.sn to session)).toMap()) to true
        }
    }

    /**
     * 只在内存中发布本地登录会话；返回的发布记录供 [rollbackLocalLoginInMemory] 回滚。
     */
    fun publishLocalLoginInMemoryWithRollback(
        session: PosStaffLoginSession,
        supersededSessionIds: Set<String> = emptySet(),
        publishedAtMillis: Long = System.currentTimeMillis(),
    ): StaffLoginRegistryMemoryPublication? {
        // Returns null for an invalid session and, below, for one whose id is already recorded as
        // removed.
        if (!session.isRegistrySessionValid()) return null
        val normalizedSupersededIds = supersededSessionIds
            .filter(String::isNotBlank)
            .toSet()
        synchronized(registryLock) {
            // A cache for another shop is emptied first, so the publication never mixes shops;
            // restoredScopeToken stays null, so a later initialize still merges the stored rows.
            resetCacheForCurrentShopIfNeededLocked()
            if (session.sessionId in removedSessionIds) return null
            // Kept so rollbackLocalLoginInMemory can put the displaced session back.
            val previousOccupant = sessionsBySn[session.sn]
            val merged = mergeLocalLoginSessionSnapshot(
                sessionsBySn,
                removedSessionIds,
                session,
                normalizedSupersededIds,
                publishedAtMillis,
            )
            sessionsBySn = merged.sessionsBySn
            // Records older than the TTL relative to publishedAtMillis are pruned; nothing on this
            // path reaches the database.
            removedSessionIds = pruneRemovedSessions(merged.removedSessionIds.toMutableMap(), publishedAtMillis)
            return StaffLoginRegistryMemoryPublication(
                session,
                previousOccupant,
            )
        }
    }

    /**
     * Returns false when no shop is in scope, the publication belongs to another shop, the cache
     * is not for that shop, or the sn now holds a different session.
     */
    fun rollbackLocalLoginInMemory(publication: StaffLoginRegistryMemoryPublication): Boolean {
        synchronized(registryLock) {
            val scopedShopId = ShopDataScope.currentShopIdOrNull()
            if (
                scopedShopId == null ||
                scopedShopId != publication.session.shopId ||
                !initialized ||
                initializedShopId != scopedShopId
            ) {
                return false
            }
            val rolledBack = rollbackLocalLoginSessionSnapshot(
                sessionsBySn,
                removedSessionIds,
                publication,
            ) ?: return false
            // Only sessions change; ids the publication marked as superseded stay in
            // removedSessionIds.
            sessionsBySn = rolledBack.sessionsBySn
            return true
        }
    }

    /**
     * Records expectedSessionId as removed even when the sn holds another session, so a late
     * upsert of that id is refused; the result says whether the active session was dropped.
     */
    fun remove(
        sn: String,
        expectedSessionId: String,
        removedAtMillis: Long = System.currentTimeMillis(),
    ): Boolean {
        if (sn.isBlank() || expectedSessionId.isBlank()) return false
        return changePersistedSnapshot(ShopDataScope.captureToken()) { snapshot ->
            val current = snapshot.sessionsBySn
            val matched = current[sn]?.sessionId == expectedSessionId
            // A mismatched sn is left in place, so a newer login on the same device survives
            // removal of an older session.
            val nextActiveSessions = if (matched) current - sn else current
            snapshot.copy(
                sessionsBySn = nextActiveSessions,
                removedSessionIds = pruneRemovedSessions(
                    snapshot.removedSessionIds.toMutableMap().apply { put(expectedSessionId, removedAtMillis) },
                    removedAtMillis,
                ),
            ) to matched
        }
    }

    /**
     * 在给定数据库的事务内移除指定会话并记录退出时间；仅当该库为当前数据库且内存注册表
     * 属于同一店铺时同步更新内存并推进代际。
     */
    fun removeForDevicePurpose(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        payload: StaffSessionRemovePayload,
    ) {
        // Touching writableDatabase forces the database open before persistenceLock is taken.
        database.openHelper.writableDatabase
        // Works on the stored rows for token.shopId in the given database, not on memory, so it
        // runs even when memory caches another shop.
        synchronized(persistenceLock) {
            ShopDataScope.withUnchanged(token) {
                // Read, filter and write share one transaction; a sessions row that is not a JSON
                // array throws out of it and nothing is written.
                database.runInTransaction {
                    val dao = database.coreKeyValueDao()
                    val rows = dao.getByKeys(
                        listOf(databaseSessionsKey(token.shopId), databaseRemovedSessionsKey(token.shopId)),
                    ).associate { it.key to it.value }
                    val sessions = decodeSessions(
                        rawJson = rows[databaseSessionsKey(token.shopId)] ?: "[]",
                        shopId = token.shopId,
                    ).associateBy { it.sn }
                    val removedSessions = decodeRemovedSessions(
                        rawJson = rows[databaseRemovedSessionsKey(token.shopId)] ?: "[]",
                        shopId = token.shopId,
                    )
                    // Matched by session id on any sn, unlike remove, which checks a single sn.
                    val merged = sessions.filterValues { it.sessionId != payload.sessionId }
                    // Removal records are not pruned on this path.
                    dao.insertOrReplaceAll(
                        snapshotEntities(
                            shopId = token.shopId,
                            snapshot = StaffLoginRegistryMemorySnapshot(
                                sessionsBySn = merged,
                                removedSessionIds = removedSessions + (payload.sessionId to payload.removedAtMillis),
                            ),
                        ),
                    )
                }
                // Reference identity: for any database instance other than the current one, memory
                // is left untouched.
                if (CoreDatabaseManager.database !== database) return@withUnchanged
                synchronized(registryLock) {
                    // Memory changes only when it caches this shop; the generation bump then stops
                    // in-flight restores and writes from publishing over this removal.
                    if (initializedShopId == token.shopId) {
                        sessionsBySn = sessionsBySn.filterValues { it.sessionId != payload.sessionId }
                        removedSessionIds = removedSessionIds + (payload.sessionId to payload.removedAtMillis)
                        initializationGeneration++
                    }
                }
            }
        }
    }

    /** 移除被取代的会话，并把它们记为已退出。 */
    fun removeSupersededSessions(
        sessionIds: Set<String>,
        removedAtMillis: Long = System.currentTimeMillis(),
    ) {
        // Blank ids are ignored; an empty set returns without touching memory or the database.
        val superseded = sessionIds.filter(String::isNotBlank).toSet()
        if (superseded.isEmpty()) return
        // A snapshot is always produced, so this writes and bumps the generation even when none of
        // the ids was active.
        changePersistedSnapshot(ShopDataScope.captureToken()) { snapshot ->
            snapshot.copy(
                sessionsBySn = snapshot.sessionsBySn.filterValues { it.sessionId !in superseded },
                removedSessionIds = pruneRemovedSessions(
                    snapshot.removedSessionIds.toMutableMap().apply {
                        superseded.forEach { put(it, removedAtMillis) }
                    },
                    removedAtMillis,
                ),
            ) to Unit
        }
    }

    /** 用主机下发的完整会话快照替换本地注册表，已退出的会话不会被恢复。 */
    fun replaceFromMaster(
        sessions: List<PosStaffLoginSession>,
        localSession: PosStaffLoginSession?,
        confirmedRemovedSessions: Map<String, Long>,
        validateSource: () -> Unit = {},
    ) {
        // Checks run before any lock: an invalid, cross-shop or duplicate-sn session, or a removal
        // with a blank id or non-positive time, throws IllegalArgumentException and nothing
        // changes.
        val token = ShopDataScope.captureToken()
        require(sessions.all { it.isRegistrySessionValid() }) { "主机员工快照包含无效或跨店会话" }
        require(sessions.map { it.sn }.distinct().size == sessions.size) { "主机员工快照包含重复设备" }
        require(
            confirmedRemovedSessions.all { (sessionId, removedAt) ->
                sessionId.isNotBlank() && removedAt > 0L
            },
        ) { "主机退出记录无效" }
        // validateSource runs here and again inside the write transaction, before and after the
        // insert; a throw there ends the transaction without committing.
        validateSource()
        changePersistedSnapshot(token, authoritativeReplacement = true, validateSource) { snapshot ->
            val removedIds = snapshot.removedSessionIds
            // Later removal time wins per id, e.g. local {x: 300} with master {x: 100, y: 40}
            // gives {x: 300, y: 40}.
            val removedRightTimes = (removedIds.keys + confirmedRemovedSessions.keys)
                .associateWith { sessionId ->
                    maxOf(removedIds[sessionId] ?: 0L, confirmedRemovedSessions[sessionId] ?: 0L)
                }
            // Master sessions replace the local map entirely; sessions known only locally are
            // dropped, except localSession below.
            val replacement = sessions
                .filterNot { it.sessionId in removedRightTimes }
                .associateBy { it.sn }
                .toMutableMap()
            // The device's own session overrides whatever the master listed for its sn, unless it
            // is invalid or removed.
            if (localSession?.isRegistrySessionValid() == true && localSession.sessionId !in removedRightTimes) {
                replacement[localSession.sn] = localSession
            }
            StaffLoginRegistryMemorySnapshot(
                sessionsBySn = replacement.toMap(),
                removedSessionIds = removedRightTimes,
            ) to Unit
        }
    }

    /** 在注册表锁内生成主机的完整员工会话快照。 */
    fun masterSnapshot(requestId: String, masterSn: String): StaffSessionSnapshotPayload {
        // Throws IllegalStateException until this scope token was restored by initialize or a
        // master replacement, so an export never comes from an unmerged cache.
        val token = ShopDataScope.captureToken()
        return ShopDataScope.withUnchanged(token) {
            synchronized(registryLock) {
                check(restoredScopeToken == token) { "员工注册表尚未完成恢复" }
                StaffSessionSnapshotPayload(
                    requestId,
                    masterSn,
                    System.currentTimeMillis(),
                    sessionsBySn.values.toList(),
                    removedSessionIds.toMap(),
                )
            }
        }
    }

    /**
     * Empty until the cache belongs to the current shop; ordered by start time, then sn, e.g. (5,
     * B), (5, A), (3, C) sorts to C, A, B.
     */
    fun snapshot(): List<PosStaffLoginSession> {
        if (!isCurrentShopCacheReady()) return emptyList()
        return sessionsBySn.values
            .filter { ShopDataScope.contains(it.shopId) }
            .sortedWith(compareBy<PosStaffLoginSession> { it.startedAtMillis }.thenBy { it.sn })
    }

    /** 切换店铺时清空内存注册表并推进代际，使进行中的恢复与持久化结果不再发布到内存。 */
    fun clearForShopChange() {
        // Afterwards snapshot and findOnlineConflicts return empty lists until a restore, write or
        // local publication initializes the cache again.
        synchronized(registryLock) {
            initializationGeneration += 1L
            sessionsBySn = emptyMap()
            removedSessionIds = emptyMap()
            initialized = false
            initializedShopId = null
            restoredScopeToken = null
        }
    }

    fun findOnlineConflicts(
        staffId: Long,
        onlineSns: Set<String>,
        localSn: String,
    ): List<PosStaffLoginSession> {
        // Non-positive staff ids, no online devices or a cache for another shop yield no
        // conflicts; otherwise the same staff on other online devices, newest first.
        if (staffId <= 0L || onlineSns.isEmpty() || !isCurrentShopCacheReady()) return emptyList()
        return sessionsBySn.values.filter { session ->
            ShopDataScope.contains(session.shopId) &&
                session.staffId == staffId &&
                session.sn != localSn &&
                session.sn in onlineSns
        }.sortedWith(compareByDescending<PosStaffLoginSession> { it.startedAtMillis }.thenBy { it.sn })
    }

    /**
     * change sees memory alone when this token is restored, otherwise stored rows merged with
     * memory. A null snapshot skips the write, the memory update and the generation bump; the
     * second value is returned either way.
     */
    private fun <T> changePersistedSnapshot(
        token: ShopDataScopeToken,
        authoritativeReplacement: Boolean = false,
        validateSource: () -> Unit = {},
        change: (StaffLoginRegistryMemorySnapshot) -> Pair<StaffLoginRegistryMemorySnapshot?, T>,
    ): T = synchronized(persistenceLock) {
        // Stored rows are read before the shop check and registryLock, keeping the query outside
        // the lock; if memory stops being restored for this token meanwhile, they are read again
        // under the lock.
        val storedSnapshot = if (restoredScopeToken == token) null else readStoredSnapshot(token.shopId)
        val (initialSnapshot, changed, generation) = ShopDataScope.withUnchanged(token) {
            synchronized(registryLock) {
                // When memory is not restored for this token, change sees the stored rows merged
                // with memory, and the whole result replaces both stored rows for token.shopId.
                val memorySnapshot = if (initializedShopId == token.shopId) {
                    StaffLoginRegistryMemorySnapshot(sessionsBySn, removedSessionIds)
                } else {
                    StaffLoginRegistryMemorySnapshot(emptyMap(), emptyMap())
                }
                val snapshot = if (restoredScopeToken == token) {
                    memorySnapshot
                } else {
                    mergeStoredSnapshot(storedSnapshot ?: readStoredSnapshot(token.shopId), memorySnapshot)
                }
                // change runs while registryLock is held, so it must stay quick; the generation
                // read here is what the publication step compares against.
                Triple(memorySnapshot, change(snapshot), initializationGeneration)
            }
        }
        val (nextSnapshot, result) = changed
        if (nextSnapshot != null) {
            val database = CoreDatabaseManager.database
            database.openHelper.writableDatabase
            // For a master replacement, removals already stored, possibly by another path since
            // change ran, are merged back by the later time and their sessions dropped from what
            // is written.
            val persistedSnapshot = if (authoritativeReplacement) {
                val dao = database.coreKeyValueDao()
                val rows = dao.getByKeys(
                    listOf(databaseSessionsKey(token.shopId), databaseRemovedSessionsKey(token.shopId)),
                )
                CoreLogger.i(
                    TAG,
                    "主机快照替换本地注册表 token=$token previous=$rows",
                )
                // Only the stored removal row is used; the stored sessions row is just logged.
                val previousRemoved = rows
                    .firstOrNull { it.key == databaseRemovedSessionsKey(token.shopId) }
                    ?.value
                    ?.let { raw ->
                        try {
                            decodeRemovedSessions(raw, token.shopId)
                        } catch (_: JSONException) {
                            // 退出集合损坏时以主机权威快照恢复；当前退出标记仍会重新合并。
                            emptyMap()
                        }
                    }
                    .orEmpty()
                val removedRightTimes = (nextSnapshot.removedSessionIds.keys + previousRemoved.keys)
                    .associateWith { sessionId ->
                        maxOf(
                            nextSnapshot.removedSessionIds[sessionId] ?: 0L,
                            previousRemoved[sessionId] ?: 0L,
                        )
                    }
                nextSnapshot.copy(
                    sessionsBySn = nextSnapshot.sessionsBySn.filterValues {
                        it.sessionId !in removedRightTimes
                    },
                    removedSessionIds = removedRightTimes,
                )
            } else {
                nextSnapshot
            }
            // The shop is re-checked around both the transaction and the memory publication.
            ShopDataScope.withUnchanged(token) {
                database.runInTransaction {
                    validateSource()
                    database.coreKeyValueDao().insertOrReplaceAll(
                        snapshotEntities(token.shopId, persistedSnapshot),
                    )
                    validateSource()
                }

                synchronized(registryLock) {
                    // If a shop change or another write moved the generation, memory is left as
                    // is; the database still holds the committed snapshot.
                    if (generation == initializationGeneration) {
                        // 锁外数据库操作期间，其它协程可能已经写入登录、移除或主机快照；
                        // 以本次提交结果为基础，叠加这期间内存中的改动。
                        val currentRemovedSessions = if (initializedShopId == token.shopId) {
                            removedSessionIds
                        } else {
                            emptyMap()
                        }
                        val currentSessions = if (initializedShopId == token.shopId) {
                            sessionsBySn
                        } else {
                            emptyMap()
                        }
                        val removedRightTimes = mergeConcurrentChanges(
                            before = initialSnapshot.removedSessionIds,
                            committed = persistedSnapshot.removedSessionIds,
                            current = currentRemovedSessions,
                        )
                        val mergedSessions = mergeConcurrentChanges(
                            before = initialSnapshot.sessionsBySn,
                            committed = persistedSnapshot.sessionsBySn,
                            current = currentSessions,
                        )
                        sessionsBySn = mergedSessions.filterValues { it.sessionId !in removedRightTimes }
                        removedSessionIds = removedRightTimes
                        // Any write marks memory initialized for this shop, but only a master
                        // replacement marks the token restored.
                        initializedShopId = token.shopId
                        initialized = true
                        if (authoritativeReplacement) {
                            restoredScopeToken = token
                        }
                    }
                    // Bumped even when publication was skipped, so a restore or write that started
                    // before this commit cannot publish over it.
                    initializationGeneration += 1L
                }
            }
        }
        result
    }

    /**
     * 以本次持久化实际写入的记录为基础；只有并发期间发生变化的记录以当前内存为准。
     */
    private fun <T> mergeConcurrentChanges(
        before: Map<String, T>,
        committed: Map<String, T>,
        current: Map<String, T>,
    ): Map<String, T> {
        // Example: before {x: 1}, committed {x: 1, y: 2}, current {x: 1, z: 3}; only z differs
        // between before and current, giving {x: 1, y: 2, z: 3}. Had current lacked x, x would be
        // removed.
        val merged = committed.toMutableMap()
        (before.keys + current.keys).forEach { key ->
            if (before[key] == current[key]) return@forEach
            if (current.containsKey(key)) {
                merged[key] = current.getValue(key)
            } else {
                merged.remove(key)
            }
        }
        return merged.toMap()
    }

    private fun readStoredSnapshot(shopId: Long): StaffLoginRegistryMemorySnapshot {
        val rows = CoreDatabaseManager.database.coreKeyValueDao().getByKeys(
            listOf(databaseSessionsKey(shopId), databaseRemovedSessionsKey(shopId)),
        ).associate { it.key to it.value }
        return try {
            StaffLoginRegistryMemorySnapshot(
                decodeSessions(rows[databaseSessionsKey(shopId)] ?: "[]", shopId).associateBy { it.sn },
                decodeRemovedSessions(rows[databaseRemovedSessionsKey(shopId)] ?: "[]", shopId),
            )
        } catch (_: JSONException) {
            // Unlike initialize, a row that is not a JSON array counts here as empty state, and
            // the next write replaces it.
            StaffLoginRegistryMemorySnapshot(emptyMap(), emptyMap())
        }
    }

    private fun mergeStoredSnapshot(
        stored: StaffLoginRegistryMemorySnapshot,
        memory: StaffLoginRegistryMemorySnapshot,
    ): StaffLoginRegistryMemorySnapshot {
        // Later removal time wins per id, memory sessions beat stored ones on the same sn, and
        // sessions with a removed id are dropped.
        val removed = (stored.removedSessionIds.keys + memory.removedSessionIds.keys).associateWith {
            maxOf(stored.removedSessionIds[it] ?: 0L, memory.removedSessionIds[it] ?: 0L)
        }
        return StaffLoginRegistryMemorySnapshot(
            (stored.sessionsBySn + memory.sessionsBySn).filterValues { it.sessionId !in removed },
            removed,
        )
    }

    /**
     * Both rows are always produced, so each write replaces sessions and removals of the shop
     * together.
     */
    private fun snapshotEntities(
        shopId: Long,
        snapshot: StaffLoginRegistryMemorySnapshot,
    ): List<CoreKeyValueEntity> = listOf(
        CoreKeyValueEntity(databaseSessionsKey(shopId), encodeSessions(snapshot.sessionsBySn.values)),
        CoreKeyValueEntity(
            databaseRemovedSessionsKey(shopId),
            encodeRemovedSessions(snapshot.removedSessionIds),
        ),
    )

    /**
     * 确认期望会话仍在内存注册表中后，把当前内存快照交给调用方持久化。
     */
    internal fun persistCurrentSnapshotWith(
        expectedSession: PosStaffLoginSession,
        persist: (List<CoreKeyValueEntity>) -> Unit,
    ) {
        val token = ShopDataScope.captureToken()
        // Throws IllegalArgumentException when the captured shop differs from the session's shop.
        require(token.shopId == expectedSession.shopId)
        synchronized(persistenceLock) {
            ShopDataScope.withUnchanged(token) {
                val entities = synchronized(registryLock) {
                    // Throws unless memory caches this shop and the expected session still holds
                    // its sn, so a caller whose login was already replaced cannot persist that
                    // snapshot.
                    check(initialized && initializedShopId == token.shopId) { "员工登录注册表尚未完成内存发布" }
                    val actualSession = sessionsBySn[expectedSession.sn]
                    check(actualSession?.sessionId == expectedSession.sessionId) {
                        "员工登录注册表已切换到其它会话 sessionId=${expectedSession.sessionId}"
                    }
                    snapshotEntities(
                        shopId = token.shopId,
                        snapshot = StaffLoginRegistryMemorySnapshot(sessionsBySn, removedSessionIds),
                    )
                }
                // 持久化后推进代际，使进行中的恢复与持久化结果不再发布到内存。
                persist(entities)
                synchronized(registryLock) {
                    initializationGeneration += 1L
                }
            }
        }
    }

    /**
     * Every session becomes one object in a single JSON array string; an empty collection gives
     * "[]".
     */
    private fun encodeSessions(sessions: Collection<PosStaffLoginSession>): String {
        val payload = JSONArray()
        sessions.forEach { session -> payload.put(session.toJsonObject()) }
        return payload.toString()
    }

    /**
     * Elements from another shop fail toLoginSession's require and are skipped, not returned.
     */
    private fun decodeSessions(rawJson: String, shopId: Long): List<PosStaffLoginSession> =
        decodeRows(rawJson, databaseSessionsKey(shopId)) { row ->
            row.toLoginSession(expectedShopId = shopId)
        }

    private fun encodeRemovedSessions(removedSessionIds: Map<String, Long>): String {
        val payload = JSONArray()
        removedSessionIds.forEach { (sessionId, removedAtMillis) ->
            payload.put(JSONObject().put(KEY_SESSION_ID, sessionId).put(KEY_REMOVED_AT_MILLIS, removedAtMillis))
        }
        return payload.toString()
    }

    /**
     * Duplicate ids keep the latest time, e.g. entries (a, 100) and (a, 300) decode to {a: 300}.
     */
    private fun decodeRemovedSessions(rawJson: String, shopId: Long): Map<String, Long> {
        return decodeRows(rawJson, databaseRemovedSessionsKey(shopId)) { row ->
            val sessionId = row.optString(KEY_SESSION_ID)
            val removedAtMillis = row.optLong(KEY_REMOVED_AT_MILLIS, 0L)
            // A blank id or non-positive time throws IllegalArgumentException, which decodeRows
            // logs before skipping that element.
            require(sessionId.isNotBlank() && removedAtMillis > 0L) { "退出会话记录缺少有效身份或时间" }
            sessionId to removedAtMillis
        }.groupBy({ it.first }, { it.second }).mapValues { it.value.max() }
    }

    private fun <T> decodeRows(
        rawJson: String,
        key: String,
        decode: (JSONObject) -> T,
    ): List<T> {
        // Only a top-level parse failure propagates, after logging; each element decodes on its
        // own, so one bad record does not lose the rest.
        val rows = try {
            JSONArray(rawJson)
        } catch (exception: JSONException) {
            CoreLogger.e(TAG, "员工注册表解析失败 key=$key body=$rawJson", exception)
            throw exception
        }
        return buildList {
            for (index in 0 until rows.length()) {
                try {
                    add(decode(rows.getJSONObject(index)))
                } catch (exception: IllegalArgumentException) {
                    CoreLogger.e(TAG, "员工注册表记录无效 key=$key index=$index body=${rows.opt(index)}", exception)
                } catch (exception: JSONException) {
                    CoreLogger.e(TAG, "员工注册表记录解析失败 key=$key index=$index body=${rows.opt(index)}", exception)
                }
            }
        }
    }

    private fun pruneRemovedSessions(
        removedSessionIds: MutableMap<String, Long>,
        nowMillis: Long,
    ): Map<String, Long> {
        // Example: at now = 100,000,000 an entry removed at 10,000,000 is 90,000,000 ms old, above
        // 86,400,000, and is dropped.
        removedSessionIds.entries.removeAll { entry -> nowMillis - entry.value > REMOVED_SESSION_TTL_MILLIS }
        return removedSessionIds.toMap()
    }

    private fun PosStaffLoginSession.toJsonObject(): JSONObject {
        return JSONObject()
            .put(KEY_SHOP_ID, shopId)
            .put(KEY_STAFF_ID, staffId)
            .put(KEY_STAFF_NAME, staffName)
            .put(KEY_SESSION_ID, sessionId)
            .put(KEY_SN, sn)
            .put(KEY_DEVICE_NAME, deviceName)
            .put(KEY_STARTED_AT_MILLIS, startedAtMillis)
    }

    /**
     * Missing numbers default to 0 and missing text to empty; a zero staff id, blank session id or
     * sn, or a shop mismatch throws IllegalArgumentException.
     */
    private fun JSONObject.toLoginSession(expectedShopId: Long): PosStaffLoginSession {
        val storedShopId = optLong(KEY_SHOP_ID, 0L)
        require(storedShopId > 0L && storedShopId == expectedShopId) {
            "员工会话店铺不匹配 expected=$expectedShopId actual=$storedShopId"
        }
        return PosStaffLoginSession(
            shopId = storedShopId,
            staffId = optLong(KEY_STAFF_ID, 0L),
            staffName = optString(KEY_STAFF_NAME),
            sessionId = optString(KEY_SESSION_ID),
            sn = optString(KEY_SN),
            deviceName = optString(KEY_DEVICE_NAME),
            startedAtMillis = optLong(KEY_STARTED_AT_MILLIS, 0L),
        ).also { session ->
            require(session.staffId > 0L && session.sessionId.isNotBlank() && session.sn.isNotBlank()) {
                "员工会话缺少有效员工、会话或设备身份"
            }
        }
    }

    private fun PosStaffLoginSession.isRegistrySessionValid(): Boolean {
        // Besides positive staff id and non-blank ids, the session's shop must be in the current
        // data scope.
        return ShopDataScope.contains(shopId) && staffId > 0L && sessionId.isNotBlank() && sn.isNotBlank()
    }

    private fun isCurrentShopCacheReady(): Boolean {
        // Reads the volatile fields without registryLock; snapshot and findOnlineConflicts also
        // filter each session by ShopDataScope.contains.
        return initialized && initializedShopId == ShopDataScope.currentShopIdOrNull()
    }

    /**
     * Called only with registryLock held, from publishLocalLoginInMemoryWithRollback.
     */
    private fun resetCacheForCurrentShopIfNeededLocked() {
        val currentShopId = ShopDataScope.requireCurrentShopId()
        if (initializedShopId == currentShopId) return
        // 店铺变化时清空旧店内存；恢复令牌置空，空表不视为已恢复的数据。
        sessionsBySn = emptyMap()
        removedSessionIds = emptyMap()
        // The empty cache counts as initialized, so published sessions show up in snapshot at
        // once.
        initialized = true
        initializedShopId = currentShopId
        restoredScopeToken = null
    }

    /**
     * Per-shop key, e.g. shop 42 gives staff.login.registry.sessions.42; changing the format
     * leaves existing rows unread.
     */
    private fun databaseSessionsKey(shopId: Long): String {
        return "staff.login.registry.sessions.$shopId"
    }

    private fun databaseRemovedSessionsKey(shopId: Long): String {
        return "staff.login.registry.removed_sessions.$shopId"
    }

}

// Drops sessions whose ids were superseded, publishes the new session under its sn
// and records the superseded ids as removed at the publish time.
internal fun mergeLocalLoginSessionSnapshot(
    sessionsBySn: Map<String, PosStaffLoginSession>,
    removedSessionIds: Map<String, Long>,
    session: PosStaffLoginSession,
    supersededSessionIds: Set<String>,
    publishedAtMillis: Long,
): StaffLoginRegistryMemorySnapshot {
    val supersededIds = supersededSessionIds.filterTo(mutableSetOf()) { it.isNotBlank() }
    // A superseded id is dropped from whichever sn holds it, not only from session.sn.
    val nextSessions = sessionsBySn
        .filterValues { it.sessionId !in supersededIds }
        .toMutableMap()
    // The new session takes its sn over any occupant; that occupant is recorded as removed only if
    // its id is superseded.
    nextSessions[session.sn] = session
    // Existing removal times for superseded ids are overwritten with publishedAtMillis rather than
    // merged by the later value.
    val nextRemoved = removedSessionIds.toMutableMap().apply {
        supersededIds.forEach { put(it, publishedAtMillis) }
    }
    return StaffLoginRegistryMemorySnapshot(
        sessionsBySn = nextSessions.toMap(),
        removedSessionIds = nextRemoved.toMap(),
    )
}

// Undoes a publication only while it is still the current session for its sn;
// the previous local session comes back if it is still valid and not removed.
internal fun rollbackLocalLoginSessionSnapshot(
    sessionsBySn: Map<String, PosStaffLoginSession>,
    removedSessionIds: Map<String, Long>,
    publication: StaffLoginRegistryMemoryPublication,
): StaffLoginRegistryMemorySnapshot? {
    val session = publication.session
    // Once a later login or removal has changed this sn, rollback returns null and changes
    // nothing.
    if (sessionsBySn[session.sn]?.sessionId != session.sessionId) return null
    val nextSessions = sessionsBySn.toMutableMap().apply { remove(session.sn) }
    publication.previousLocalSession?.let { previous ->
        val canRestore = previous.shopId == session.shopId &&
            previous.staffId > 0L &&
            previous.sessionId.isNotBlank() &&
            previous.sn.isNotBlank() &&
            previous.sessionId !in removedSessionIds
        // A previous session from another shop, with invalid ids or a removed id, is not restored,
        // leaving its sn empty.
        if (canRestore) nextSessions[previous.sn] = previous
    }
    return StaffLoginRegistryMemorySnapshot(
        sessionsBySn = nextSessions.toMap(),
        removedSessionIds = removedSessionIds,
    )
}
