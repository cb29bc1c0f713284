/*
 * Keeps per-shop snapshot version numbers in the core_key_value table and checks incoming sync
 * requests against a cleanup boundary. Every key starts with the shop prefix. The revision key
 * holds the host's counter, the minimum key holds the lowest version a request may reference, and
 * the completed key holds a replica's finished snapshot envelope. advanceAfterReset raises
 * revision and minimum together inside the reset transaction, and withIncomingVersion rejects
 * requests older than that minimum. Incoming requests and resets both pass through one
 * SuspendResetGate, which orders a version check and its block against resets.
 */
package com.selvero.xyxpos.core.data.sync

import androidx.sqlite.db.SupportSQLiteDatabase
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.util.SuspendResetGate
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

object MasterDataVersionStore {
    /** 普通请求经 operation 进入，重置经 reset 进入，两者共用同一门禁。 */
    private val gate = SuspendResetGate()

    fun prefix(shopId: Long): String {
        // A shop id of zero or below fails with IllegalArgumentException, so every key builder
        // rejects it.
        require(shopId > 0)
        return "database_snapshot_version:$shopId:"
    }

    fun revisionKey(shopId: Long) = "${prefix(shopId)}revision"

    private fun minimumKey(shopId: Long) = "${prefix(shopId)}minimum_request_version"

    /** 读取 core_key_value 中指定 key 的值，不存在时返回 null。 */
    fun read(db: SupportSQLiteDatabase, key: String): String? {
        return db.query("SELECT value FROM core_key_value WHERE `key`=?", arrayOf(key)).use {
            // Only the first matching row is read, and use closes the cursor even if reading
            // throws.
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    private fun put(db: SupportSQLiteDatabase, key: String, value: Long) {
        db.execSQL(
            "INSERT OR REPLACE INTO core_key_value(`key`,value,updated_at) VALUES(?,?,0)",
            arrayOf(key, value.toString())
        )
    }

    /**
     * Stored text is parsed with toLong, so a non-numeric value throws NumberFormatException. A
     * missing key counts as revision 0.
     */
    fun localRevision(shopId: Long): Long =
        read(CoreDatabaseManager.database.openHelper.readableDatabase, revisionKey(shopId))?.toLong() ?: 0L

    fun minimumRequestVersion(shopId: Long): Long =
        read(CoreDatabaseManager.database.openHelper.readableDatabase, minimumKey(shopId))?.toLong() ?: 0L

    fun minimumRequestVersion(database: CoreRoomDatabase, token: ShopDataScopeToken): Long {
        ShopDataScope.requireUnchanged(token)
        val value = read(database.openHelper.readableDatabase, minimumKey(token.shopId))?.toLong() ?: 0L
        // The token is checked again after the read, so a value read while the shop scope changed
        // ends in an exception instead of being returned.
        ShopDataScope.requireUnchanged(token)
        return value
    }

    /**
     * 普通 database_snapshot_version 语义：
     * master 使用 core_key_value 中的 revision key，slave 使用保存完成快照 envelope 的 completed key。
     */
    fun requestVersion(database: CoreRoomDatabase, token: ShopDataScopeToken): Long {
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        val db = database.openHelper.readableDatabase
        // A null isHostProvider counts as not host and takes the replica branch.
        val version = if (OrderSyncBridge.isHostProvider?.invoke() == true) {
            read(db, revisionKey(shopId))?.toLong() ?: 0L
        } else {
            // On a replica the version is the revision field inside the stored envelope's version
            // object. With no envelope the version is 0.
            read(db, prefix(shopId) + "completed")
                ?.let { JSONObject(it).getJSONObject("version").getLong("revision") }
                ?: 0L
        }
        ShopDataScope.requireUnchanged(token)
        return version
    }

    /** 数据库重置使旧数据上的任何版本号都失效；新版本必须高于失效前版本且不回退。 */
    fun advanceAfterReset(token: ShopDataScopeToken): Long {
        ShopDataScope.requireUnchanged(token)
        val db = CoreDatabaseManager.database.openHelper.writableDatabase
        // Must run inside an open transaction on the writable database, so the bump commits or
        // rolls back together with the cleanup.
        check(db.inTransaction()) { "重置版本必须与营业清理同事务提交" }
        val next = localRevision(token.shopId).also {
            check(it < Long.MAX_VALUE)
        } + 1
        put(db, revisionKey(token.shopId), next)
        put(db, minimumKey(token.shopId), next)
        // Deleting the completed envelope makes a replica's requestVersion fall back to 0 until a
        // new snapshot completes.
        db.execSQL(
            "DELETE FROM core_key_value WHERE `key`=?",
            arrayOf(prefix(token.shopId) + "completed")
        )
        return next
    }

    fun installMinimumVersion(token: ShopDataScopeToken, minimumVersion: Long) {
        ShopDataScope.requireUnchanged(token)
        require(minimumVersion >= 0)
        val db = CoreDatabaseManager.database.openHelper.writableDatabase
        // Writes the given minimum directly, without comparing it with the stored value.
        db.execSQL(
            "INSERT OR REPLACE INTO core_key_value(`key`,value,updated_at) VALUES(?,?,0)",
            arrayOf(minimumKey(token.shopId), minimumVersion.toString())
        )
    }
    /**
     * 在共享门禁内校验请求版本不低于当前清理边界后执行 block。
     */
    suspend fun <T> withIncomingVersion(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        version: Long,
        validateOrigin: () -> Unit,
        block: suspend () -> T
    ): T = gate.operation {
        coroutineContext.let { context ->
            fun validate() {
                context.ensureActive()
                validateOrigin()
                ShopDataScope.requireUnchanged(token)
            }

            // Validation runs both before and after reading the minimum, so cancellation or a
            // change of origin or scope during the read stops the call before block runs.
            validate()
            val minimumVersion = minimumRequestVersion(database, token)
            validate()
            // A lower version fails with IllegalArgumentException. An equal version passes.
            require(version >= minimumVersion) {
                "请求引用的数据早于当前主机清理边界 shopId=${token.shopId} version=$version minimum=$minimumVersion"
            }
            block()
        }
    }


    suspend fun <T> withReset(block: suspend () -> T): T = gate.reset(block)
}
