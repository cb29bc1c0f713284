/*
 * Keeps one HMAC credential per shop. The key id is a pointer stored in the Room key-value table
 * under the shop's state key, and the hex secret is kept in CoreSecretStorage under a key that
 * also carries that key id. Reads and writes go through publish, which re-reads the pointer inside
 * a Room transaction and records the result in an in-memory cache; for each shop, that cache keeps
 * the entry with the highest publication sequence. Each confirmed result is then copied as a key
 * id into a SharedPreferences snapshot, which the device-control path reads without touching Room.
 * The calls to validate around each I/O step let a change of shop scope or origin abort the call.
 */
package com.selvero.xyxpos.core.data.sync

import android.content.Context
import android.content.SharedPreferences
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.preference.CoreSecretStorage
import java.security.SecureRandom
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 每店独立 HMAC。配置指针留在 Room；密钥不进数据库。
 */
object ShopSyncCredentialsStore {
    /**
     * Wraps the raw pointer value so that equality compares only the id; Pointer(null) means no
     * pointer row is stored.
     */
    private data class Pointer(val id: String?)

    internal const val PROTOCOL_VERSION: Int = 3

    private const val KEY_PREFIX: String = "shop_sync_credentials:"

    private const val KEY_SECRET_PREFIX: String = "shop_sync_hmac:"

    /**
     * Holds confirmed credentials per shop id. An entry is trusted only while its token equals the
     * caller's token, and it is written only after a publish transaction has ended successfully.
     */
    private val cache = ConcurrentHashMap<Long, Confirmed>()
    /**
     * Gives each publication an increasing order, so an older publish that finishes late cannot
     * overwrite a newer cache entry.
     */
    private val publicationSequence = AtomicLong()
    private val controlSnapshotLock = Any()
    /**
     * Holds state keys whose snapshot write was attempted but not confirmed by commit().
     * Membership forces a rewrite even when the preference already shows the same key id.
     */
    private val uncommittedControlSnapshots: MutableSet<String> = LinkedHashSet()
    /**
     * Holds credentials read through the snapshot path; one is reused only while its key id equals
     * the snapshot's current key id.
     */
    private val controlCache = ConcurrentHashMap<ShopDataScopeToken, ShopSyncCredentials>()

    private data class Confirmed(
        val token: ShopDataScopeToken,
        val credentials: ShopSyncCredentials,
        val sequence: Long,
    )

    private fun controlPreferences(): SharedPreferences =
        CoreDatabaseManager.applicationContext.getSharedPreferences("confirmed_sync_transport", Context.MODE_PRIVATE)

    /** 设备控制链路读取已确认的认证材料；内存缓存缺失时回落到快照指针与密钥存储。 */
    fun currentForDeviceControl(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): ShopSyncCredentials? {
        validate(token, validateOrigin)
        cache[token.shopId]
            ?.takeIf { it.token == token }
            ?.let {
                // Validates again before returning, so cached credentials are not handed out after
                // the scope changed during the lookup.
                validate(token, validateOrigin)
                return it.credentials
            }
        val appContext = CoreDatabaseManager.applicationContext
        // While an initial data import is pending for the shop, no snapshot credentials are
        // returned, even if a snapshot exists.
        if (InitialDataImportStore.pending(appContext, token.shopId)) return null
        // Only the snapshot key id is consulted here, never the Room pointer, so this path returns
        // null until publishControlSnapshot has stored one.
        val keyId = controlPreferences().getString(stateKey(token.shopId), null) ?: return null
        controlCache[token]
            ?.takeIf { it.keyId == keyId }
            ?.let {
                validate(token, validateOrigin)
                return it
            }
        // The callback lets the secret storage re-validate scope during its own read. Because
        // secrets are keyed by key id, a stale key id reaches only its own secret or nothing.
        val secret = CoreSecretStorage.getString(appContext, secretKey(token.shopId, keyId)) {
            validate(token, validateOrigin)
        } ?: return null
        validate(token, validateOrigin)
        val credentials = ShopSyncCredentials(token.shopId, keyId, secret)
        controlCache[token] = credentials
        return credentials
    }

    /**
     * Copies the confirmed cache entry into the snapshot only when the live binding generation
     * still equals the token's. It does this under the lock shared with clearAfterBindingReset, so
     * a reset and a snapshot write never interleave.
     */
    private fun publishControlSnapshot(token: ShopDataScopeToken, validateOrigin: () -> Unit) {
        validate(token, validateOrigin)
        synchronized(controlSnapshotLock) {
            if (ShopDataScope.bindingGenerationState.value == token.generation) {
                cache[token.shopId]
                    ?.takeIf { it.token == token }
                    ?.let { confirmed ->
                        val preferences = controlPreferences()
                        val key = stateKey(token.shopId)
                        // Skips the write when the stored key id already matches, unless an
                        // earlier attempt for this key was not confirmed.
                        if (key in uncommittedControlSnapshots ||
                            preferences.getString(key, null) != confirmed.credentials.keyId
                        ) {
                            // Marks the key before writing, so a commit() that returns false or
                            // throws leaves it pending and the next call retries.
                            uncommittedControlSnapshots.add(key)
                            try {
                                check(preferences.edit().putString(key, confirmed.credentials.keyId).commit()) {
                                    "确认通信身份快照保存失败 token=$token keyId=${confirmed.credentials.keyId}"
                                }
                                uncommittedControlSnapshots.remove(key)
                            } catch (e: Exception) {
                                // A failed snapshot write is only logged; the caller still gets
                                // its credentials.
                                CoreLogger.e(
                                    "ShopSyncCredentials",
                                    "通信冷恢复快照未保存 token=$token keyId=${confirmed.credentials.keyId}",
                                    e,
                                )
                            }
                        }
                    }
            }
        }
        validate(token, validateOrigin)
    }

    /**
     * Under the snapshot lock, empties both caches and all snapshot preferences. If commit()
     * fails, check throws and the pending set is left unchanged.
     */
    internal fun clearAfterBindingReset() {
        synchronized(controlSnapshotLock) {
            cache.clear()
            controlCache.clear()
            check(controlPreferences().edit().clear().commit()) { "清除旧绑定通信凭据快照失败" }
            uncommittedControlSnapshots.clear()
        }
    }

    /**
     * Including the current sync environment keeps pointers of different environments apart for
     * the same shop id.
     */
    private fun stateKey(shopId: Long): String = "$KEY_PREFIX${CoreSyncEnvironment.current}:$shopId"

    /**
     * The secret key carries the key id, so each generated key gets its own slot and an older slot
     * stays addressable by its key id.
     */
    private fun secretKey(shopId: Long, keyId: String): String =
        "$KEY_SECRET_PREFIX${CoreSyncEnvironment.current}:$shopId:$keyId"

    /**
     * Scope is checked first, then the caller's origin check runs; either may throw to abort the
     * surrounding operation.
     */
    private fun validate(token: ShopDataScopeToken, validateOrigin: () -> Unit) {
        ShopDataScope.requireUnchanged(token)
        validateOrigin()
    }

    /**
     * Returns null when no pointer or no secret exists. A cache hit skips Room and secret storage
     * entirely.
     */
    fun current(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): ShopSyncCredentials? {
        validate(token, validateOrigin)
        cache[token.shopId]
            ?.takeIf { it.token == token }
            ?.let {
                publishControlSnapshot(token, validateOrigin)
                return it.credentials
            }

        val database = CoreDatabaseManager.database
        val observed = database.coreKeyValueDao().getByKey(stateKey(token.shopId)).pointer()
        validate(token, validateOrigin)
        val appContext = CoreDatabaseManager.applicationContext
        // The observed pointer is kept so the transaction can detect whether another writer moved
        // it after this read.
        val id = observed.id ?: return null
        val secret = CoreSecretStorage.getString(appContext, secretKey(token.shopId, id))
        validate(token, validateOrigin)
        if (secret == null) return null
        val credentials = ShopSyncCredentials(token.shopId, id, secret)
        // Inside the transaction the pointer is read again. If it moved, the cached winner is
        // returned, or ConfirmedPointerChanged lets publishOrReadConfirmedWinner retry with the
        // winner's secret.
        val published = publishOrReadConfirmedWinner(database, token, validateOrigin) {
            val updated = database.coreKeyValueDao().getByKey(stateKey(token.shopId)).pointer()
            if (updated == observed) credentials else confirmedWinner(token, updated, observed)
        }
        publishControlSnapshot(token, validateOrigin)
        return published
    }

    /** 仅主机创建门店认证材料；从机只能 install 已认证配置。 */
    fun ensureForMaster(
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): ShopSyncCredentials {
        // Reuses an existing credential; a new one is generated only when current finds none.
        current(token, validateOrigin)?.let { return it }
        // The pointer seen now becomes the expected value, so the commit is refused if another
        // writer publishes first.
        val observed = CoreDatabaseManager.database.coreKeyValueDao()
            .getByKey(stateKey(token.shopId)).pointer()
        validate(token, validateOrigin)
        // Turns 32 random bytes into 64 lowercase hex characters: byte -1 masks to 255 and is
        // written ff, while byte 5 is written 5 and padded to 05.
        val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
        val credentials = ShopSyncCredentials(
            shopId = token.shopId,
            keyId = UUID.randomUUID().toString(),
            keyHex = bytes.joinToString(separator = "") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') },
        )
        return commitPrepared(credentials, token, validateOrigin, observed)
    }

    /** 单事务发布认证配置；调用方只能传入已认证材料，数据库只保留指针。 */
    fun install(
        credentials: ShopSyncCredentials,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ) {
        // A null expected pointer makes the commit overwrite whatever pointer is stored.
        commitPrepared(credentials, token, validateOrigin, expectedPointer = null)
    }

    /**
     * Retries at most once. If publish finds the pointer moved and the cache has no matching
     * winner, the new pointer's secret is loaded and published. The exception propagates if that
     * pointer is null, has no secret, or moves again.
     */
    private fun publishOrReadConfirmedWinner(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        action: () -> ShopSyncCredentials,
    ): ShopSyncCredentials = try {
        publish(database, token, validateOrigin, action)
    } catch (changed: ConfirmedPointerChanged) {
        validate(token, validateOrigin)
        val winnerId = changed.current.id ?: throw changed
        val winnerSecret = CoreSecretStorage.getString(
            CoreDatabaseManager.applicationContext,
            secretKey(token.shopId, winnerId),
        ) ?: throw changed
        validate(token, validateOrigin)
        val winnerCredentials = ShopSyncCredentials(token.shopId, winnerId, winnerSecret)
        publish(database, token, validateOrigin) {
            val updated = database.coreKeyValueDao().getByKey(stateKey(token.shopId)).pointer()
            if (updated == changed.current) winnerCredentials else confirmedWinner(token, updated, changed.current)
        }
    }

    private fun commitPrepared(
        credentials: ShopSyncCredentials,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        expectedPointer: Pointer?,
    ): ShopSyncCredentials {
        // Saves the secret before the pointer is written, so the pointer committed here names a
        // secret that is already stored.
        require(credentials.shopId == token.shopId)
        validate(token, validateOrigin)
        check(
            CoreSecretStorage.putImmutableString(
                CoreDatabaseManager.applicationContext,
                secretKey(token.shopId, credentials.keyId),
                credentials.keyHex,
            ) { validate(token, validateOrigin) },
        ) { "门店通信密钥保存失败 token=$token keyId=${credentials.keyId}" }
        validate(token, validateOrigin)
        val database = CoreDatabaseManager.database
        val published = publishOrReadConfirmedWinner(database, token, validateOrigin) {
            val updated = database.coreKeyValueDao().getByKey(stateKey(token.shopId)).pointer()
            val confirmed = cache[token.shopId]?.takeIf {
                it.token == token && it.credentials.keyId == updated.id
            }?.credentials
            // When there is an expected pointer, the write is refused if the pointer moved or the
            // cache already confirms the current key id. Pointer(null) still counts as expected
            // and means no row existed.
            if (expectedPointer != null && (updated != expectedPointer || confirmed != null)) {
                confirmed ?: confirmedWinner(token, updated, expectedPointer)
            } else {
                // The old key id is replaced in Room, but its secret is not removed from secret
                // storage.
                database.coreKeyValueDao().insertOrReplace(CoreKeyValueEntity(stateKey(token.shopId), credentials.keyId))
                credentials
            }
        }
        publishControlSnapshot(token, validateOrigin)
        return published
    }

    /**
     * Accepts a moved pointer only when the cache already confirms that exact key id for this
     * token; otherwise it throws so the caller can load the winner.
     */
    private fun confirmedWinner(
        token: ShopDataScopeToken,
        current: Pointer,
        observed: Pointer,
    ): ShopSyncCredentials {
        val confirmed = cache[token.shopId]
            ?.takeIf { it.token == token && it.credentials.keyId == current.id }
            ?.credentials
        return confirmed
            ?: throw ConfirmedPointerChanged(current, observed, token)
    }

    private fun publish(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        action: () -> ShopSyncCredentials,
    ): ShopSyncCredentials {
        database.openHelper.writableDatabase
        validate(token, validateOrigin)
        var committed = false
        database.beginTransaction()
        return try {
            validate(token, validateOrigin)
            ShopDataScope.withUnchanged(token) {
                try {
                    validateOrigin()
                    val credentials = action()
                    // The order is taken before the commit. For example, an entry with order 5 is
                    // not replaced by a later-finishing publish that got order 4.
                    val order = publicationSequence.incrementAndGet()
                    database.setTransactionSuccessful()
                    committed = true
                    // Sets committed before ending the transaction and updating the cache, so
                    // neither finally block ends the transaction a second time.
                    database.endTransaction()
                    cache.compute(token.shopId) { _, old ->
                        if (old != null && old.sequence >= order) old else Confirmed(token, credentials, order)
                    }
                    credentials
                } finally {
                    // 在作用域校验内结束未提交的事务
                    if (!committed) {
                        committed = true
                        database.endTransaction()
                    }
                }
            }
        } finally {
            // Ends the transaction when a failure happens outside withUnchanged, such as validate
            // throwing right after beginTransaction.
            if (!committed) {
                database.endTransaction()
            }
        }
    }

    /**
     * Carries the pointer found inside the transaction so the caller can load that winner's
     * secret.
     */
    private class ConfirmedPointerChanged(
        val current: Pointer,
        observed: Pointer,
        token: ShopDataScopeToken,
    ) : IllegalStateException(
        "认证材料在准备期间变化，退出本轮等待下次真实恢复 token=$token observed=$observed current=$current",
    )

    private fun CoreKeyValueEntity?.pointer() = Pointer(this?.value)
}
