/*
 * Keeps each shop's order-flow settings as JSON rows in the core key-value table, next to a
 * version row (term and sequence) and a publication row. read answers from an in-memory cache
 * matched on database identity and scope token, and loads the row when the cache does not match.
 * capture and applyRemote write inside a shop-scoped transaction, take a serial from
 * publicationSerial, and publish their result to the cache after commit. A plain read may fill the
 * cache only if no serial was handed out while it ran. Every cache publication, and every reload,
 * bumps revisionState.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

object ShopOrderFlowSettingsStore {
    private data class Cached(
        val database: CoreRoomDatabase,
        val token: ShopDataScopeToken,
        val settings: ShopOrderFlowSettings,
    )

    /**
     * Volatile so the unlocked check in read sees the latest entry; it is only assigned while
     * holding the object lock.
     */
    @Volatile
    private var cached: Cached? = null
    /**
     * Serial of the entry now in the cache, read and written only under the object lock.
     */
    private var publishedSerial = 0L
    /**
     * Increasing counter. A serial is taken inside each transaction, again after each commit, and
     * in reload.
     */
    private val publicationSerial = AtomicLong()
    private val changes = MutableStateFlow(0L)

    /**
     * Counts cache changes only; the value says nothing about which settings are stored.
     */
    val revisionState: StateFlow<Long> = changes.asStateFlow()

    fun storageKey(shopId: Long): String = "shop_order_flow_settings:$shopId"
    fun versionKey(shopId: Long): String = "shop_order_flow_version:$shopId"
    fun publicationKey(shopId: Long): String = "shop_order_flow_publication:$shopId"

    fun read(): ShopOrderFlowSettings {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        cached?.let {
            // Compared by reference, so replacing CoreDatabaseManager.database misses the cache
            // even for the same token.
            if (it.database === database && it.token == token) return it.settings
        }
        // Take the serial before reading the row. If a capture, applyRemote or reload hands out a
        // serial meanwhile, this read does not publish and does not overwrite the cache.
        val seen = publicationSerial.get()
        return read(database, token).also { publishRead(database, token, it, seen) }
    }

    /**
     * The token is checked before and after the query, so a scope change during the read is
     * detected around it.
     */
    fun read(database: CoreRoomDatabase, token: ShopDataScopeToken): ShopOrderFlowSettings {
        ShopDataScope.requireUnchanged(token)
        val raw = database.coreKeyValueDao().getByKey(storageKey(token.shopId))?.value
        // A missing row gives default settings. A row missing any of the three keys makes
        // getBoolean or getInt throw.
        val settings = if (raw == null) ShopOrderFlowSettings() else JSONObject(raw).let {
            ShopOrderFlowSettings(
                autoTableClearEnabled = it.getBoolean("autoTableClearEnabled"),
                autoTableClearDelayMinutes = it.getInt("autoTableClearDelayMinutes"),
                includeMemberBalanceInHandover = it.getBoolean("includeMemberBalanceInHandover"),
            )
        }
        ShopDataScope.requireUnchanged(token)
        return settings
    }

    /**
     * Sequence example: the stored version has term "A" and sequence 4. With term "A" and an
     * update that changes the settings, the result is 5. With term "B" the count restarts from 0
     * and becomes 1. With no effective change it stays at 4, or at 0 for the new term.
     */
    fun capture(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        sourceSn: String,
        term: String,
        validateOrigin: () -> Unit,
        update: ((ShopOrderFlowSettings) -> ShopOrderFlowSettings)? = null,
    ): ShopTableClearSettingsSnapshot {
        require(sourceSn.isNotBlank() && term.isNotBlank())
        val stored = ShopScopedDatabaseTransaction.run(database, token, validateOrigin) {
            val current = read(database, token)
            val settings = update?.invoke(current) ?: current
            require(settings.autoTableClearDelayMinutes in 0..99_999)
            val versionRaw = database.coreKeyValueDao().getByKey(versionKey(token.shopId))?.value
            val version = versionRaw?.let(::JSONObject)
            val sequence = if (version != null && version.getString("term") == term) version.getLong("sequence") else 0L
            // The sequence is incremented only when the settings change, so Long.MAX_VALUE is
            // accepted only when nothing changes and nothing overflows.
            check(sequence >= 0 && (settings == current || sequence < Long.MAX_VALUE))
            ShopTableClearSettingsSnapshot(
                token.shopId,
                sourceSn,
                settings,
                term,
                sequence + if (settings == current) 0L else 1L,
            ).also {
                // The settings and publication rows are written only for an update. The version
                // row is written on every call, so a new term is recorded even with no change.
                if (update != null) putSettings(database, token, settings)
                putVersion(database, it)
                if (update != null) {
                    database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(
                        publicationKey(token.shopId),
                        JSONObject()
                            .put("shopId", it.shopId)
                            .put("sourceSn", it.sourceSn)
                            .put("settings", JSONObject(encode(it.settings)))
                            .put("term", it.term)
                            .put("sequence", it.sequence)
                            .toString(),
                        0L,
                    ))
                }
            } to publicationSerial.incrementAndGet()
        }
        // A further serial after commit keeps reads that overlapped the transaction from publishing.
        publicationSerial.incrementAndGet()
        // Checked again after commit. If this throws, the data stays committed but the cache is
        // not updated.
        validateOrigin()
        publish(database, token, stored.first.settings, stored.second)
        return stored.first
    }

    fun applyRemote(
        database: CoreRoomDatabase,
        incoming: ShopTableClearSettingsSnapshot,
        token: ShopDataScopeToken,
        term: String,
        validateOrigin: () -> Unit,
    ): ShopOrderFlowSettings {
        // The incoming snapshot must belong to this shop and to the caller's current term.
        require(
            incoming.sourceSn.isNotBlank() &&
                incoming.shopId == token.shopId &&
                incoming.term == term &&
                incoming.sequence >= 0,
        )
        // Example: the stored version has term T and sequence 7. An incoming sequence of 7 or
        // lower keeps the local row. A sequence of 8 writes it. An incoming term different from
        // the stored one is always written.
        val stored = ShopScopedDatabaseTransaction.run(database, token, validateOrigin) {
            val versionRaw = database.coreKeyValueDao().getByKey(versionKey(token.shopId))?.value
            val version = versionRaw?.let(::JSONObject)
            // Keep the local settings when the stored version is already at or past the incoming one.
            val settings = if (
                version != null &&
                version.getString("term") == incoming.term &&
                version.getLong("sequence") >= incoming.sequence
            ) {
                read(database, token)
            } else {
                putSettings(database, token, incoming.settings)
                putVersion(database, incoming)
                incoming.settings
            }
            settings to publicationSerial.incrementAndGet()
        }
        // A further serial after commit keeps reads that overlapped the transaction from publishing.
        publicationSerial.incrementAndGet()
        validateOrigin()
        publish(database, token, stored.first, stored.second)
        return stored.first
    }

    /**
     * The key names must match the ones the read parser expects.
     */
    private fun encode(value: ShopOrderFlowSettings): String = JSONObject()
        .put("autoTableClearEnabled", value.autoTableClearEnabled)
        .put("autoTableClearDelayMinutes", value.autoTableClearDelayMinutes)
        .put("includeMemberBalanceInHandover", value.includeMemberBalanceInHandover)
        .toString()

    private fun putSettings(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        value: ShopOrderFlowSettings,
    ) {
        // Same delay range as capture, so the remote path cannot store a value outside it either.
        require(value.autoTableClearDelayMinutes in 0..99_999)
        val dao = database.coreKeyValueDao()
        val encoded = encode(value)
        // Skips the write when the encoded JSON is already identical.
        if (dao.getByKey(storageKey(token.shopId))?.value != encoded) {
            dao.insertOrReplace(CoreKeyValueEntity(storageKey(token.shopId), encoded))
        }
    }

    private fun putVersion(database: CoreRoomDatabase, value: ShopTableClearSettingsSnapshot) {
        val version = CoreKeyValueEntity(
            key = versionKey(value.shopId),
            value = JSONObject().put("term", value.term).put("sequence", value.sequence).toString(),
            0L,
        )
        // The version row is only replaced when its term or sequence text differs.
        if (database.coreKeyValueDao().getByKey(version.key)?.value != version.value) {
            database.coreKeyValueDao().insertOrReplace(version)
        }
    }

    /**
     * Example: capture takes serial 5, then reload sets publishedSerial to 6. The later publish
     * with serial 5 is dropped, so committed data cannot bring back a cache that reload cleared.
     */
    private fun publish(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        value: ShopOrderFlowSettings,
        serial: Long,
    ) {
        ShopDataScope.withUnchanged(token) {
            synchronized(this) {
                // Only a publication at least as new as the last one replaces the cache.
                if (serial >= publishedSerial) {
                    publishedSerial = serial
                    cached = Cached(database, token, value)
                    changes.value += 1L
                }
            }
        }
    }

    private fun publishRead(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        value: ShopOrderFlowSettings,
        seen: Long,
    ) {
        ShopDataScope.withUnchanged(token) {
            synchronized(this) {
                // A read publishes only if no serial was handed out since it began.
                if (publicationSerial.get() == seen && seen >= publishedSerial) {
                    publishedSerial = seen
                    cached = Cached(database, token, value)
                    changes.value += 1L
                }
            }
        }
    }

    @Synchronized
    fun reload() {
        // A fresh serial turns any earlier capture, applyRemote or read still in flight into a
        // stale one.
        publishedSerial = publicationSerial.incrementAndGet()
        cached = null
        changes.value += 1L
    }

    fun clear(database: CoreRoomDatabase) {
        // Rows are deleted only when a scope token is available; the transaction uses a no-op
        // origin check.
        ShopDataScope.captureTokenOrNull()?.let { token ->
            ShopScopedDatabaseTransaction.run(database, token, {}) {
                database.coreKeyValueDao().run {
                    deleteByKey(storageKey(token.shopId))
                    deleteByKey(versionKey(token.shopId))
                    deleteByKey(publicationKey(token.shopId))
                }
            }
        }
        // Runs whether or not rows were deleted, so the cache is always invalidated.
        reload()
    }
}
