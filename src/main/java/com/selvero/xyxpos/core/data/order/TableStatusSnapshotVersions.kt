/*
 * Keeps per-shop version watermarks in the key-value table, all under one shop prefix: a
 * "sequence" entry that issues snapshot numbers, and "desk:" and "record:" entries holding the
 * last accepted version. capture issues a number and builds the result inside one write
 * transaction, rechecking the scope binding and current authority between steps. Callers then test
 * incoming versions with accepts or acceptsRecord and store them with record or recordRecords.
 * Every reader and writer here checks that a transaction is open, and each stored entry carries
 * leaderSn, epoch and leaseId so entries from another authority lifecycle are ignored.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException

/**
 * 按店铺保存桌台状态快照的版本水位。
 */
object TableStatusSnapshotVersions {

    /**
     * Shop id is part of every key, so shopId itself is never stored in the JSON values.
     */
    fun prefix(shopId: Long): String = "table_status_snapshot:$shopId:"

    /**
     * 在写事务内原子派发单调版本，并把业务写入/发布约束置于同一事务。
     */
    fun <T> capture(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        authority: TableStatusSnapshotAuthority,
        validateExecution: () -> Unit = {},
        build: (Long) -> T
    ): T {
        // Repeated before and after each step so a scope rebinding or authority change mid-way
        // aborts before the transaction is committed.
        fun publication() {
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
            check(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token) == authority)
        }

        publication()
        // Opening the writable database can itself take time, hence the check again right after
        // it.
        database.openHelper.writableDatabase // 先打开可写数据库，再开启事务。
        publication()
        database.beginTransaction()
        var closed = false
        try {
            publication()
            // If build throws, the outer finally ends the transaction without marking it
            // successful, so the sequence increment is rolled back with the business writes.
            val result = build(next(database, token, authority))
            publication()
            ShopDataScope.withUnchanged(token) {
                publication()
                try {
                    database.setTransactionSuccessful()
                } finally {
                    // Set before endTransaction so the outer finally never ends the same
                    // transaction a second time, even if setTransactionSuccessful throws.
                    closed = true
                    database.endTransaction()
                }
            }
            return result
        } finally {
            if (!closed) database.endTransaction()
        }
    }

    /**
     * Increments the stored sequence for the shop; a stored entry from another leaderSn, epoch or
     * leaseId counts as 0, so stored lease A with sequence 7 yields 8 for lease A but 1 for lease
     * B.
     */
    fun next(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        authority: TableStatusSnapshotAuthority
    ): Long {
        check(database.inTransaction())
        ShopDataScope.requirePublishedBinding(token)
        require(authority.isValid() && authority.shopId == token.shopId)
        check(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token) == authority)
        val key = prefix(token.shopId) + "sequence"
        val currentJson = database.coreKeyValueDao().getByKey(key)?.value?.let(JSON::parseObject)
        val current = currentJson.takeIf {
            it?.getString("leaseId") == authority.leaseId &&
                it?.getLongValue("epoch") == authority.epoch &&
                it?.getString("leaderSn") == authority.leaderSn
        }?.getLongValue("sequence") ?: 0L
        // A negative stored value, or Long.MAX_VALUE where adding one would overflow, fails here.
        check(current in 0 until Long.MAX_VALUE)
        val next = current + 1
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                key,
                JSONObject()
                    .fluentPut("leaderSn", authority.leaderSn)
                    .fluentPut("epoch", authority.epoch)
                    .fluentPut("leaseId", authority.leaseId)
                    .fluentPut("sequence", next).toJSONString()
            )
        )
        return next
    }

    fun accepts(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        deskId: Long,
        version: TableStatusSnapshotVersion
    ): Boolean = acceptsKey(database, token, "desk:$deskId", version)

    fun acceptsRecord(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        recordId: Long,
        version: TableStatusSnapshotVersion
    ): Boolean = acceptsKey(database, token, "record:$recordId", version)

    /**
     * A missing key means no earlier version, so the first version seen for a desk or record is
     * always accepted.
     */
    private fun acceptsKey(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        suffix: String,
        version: TableStatusSnapshotVersion
    ): Boolean {
        check(database.inTransaction())
        require(version.authority.shopId == token.shopId)
        check(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token) == version.authority)
        val key = prefix(token.shopId) + suffix
        val previous = database.coreKeyValueDao().getByKey(key)?.value?.let(JSON::parseObject)
            ?.let {
                // The stored entry is rebuilt with the token's shop id, matching how it was
                // written, so only lifecycle fields and sequence decide the comparison.
                TableStatusSnapshotVersion(
                    authority = TableStatusSnapshotAuthority(
                        shopId = token.shopId,
                        leaderSn = it.getString("leaderSn"),
                        epoch = it.getLongValue("epoch"),
                        leaseId = it.getString("leaseId")
                    ),
                    sequence = it.getLongValue("sequence")
                )
            }
        return version.isNewerThan(previous)
    }

    /**
     * 按桌写入状态版本与使用状态。
     */
    fun record(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        statuses: Map<Long, DeskStatusEnum>,
        version: TableStatusSnapshotVersion
    ) = recordKeys(database, token, statuses.mapKeys { "desk:${it.key}" }.keys.toList(), version, statuses.mapKeys {
        "desk:${it.key}"
    })

    /** 在写事务内读取该权威生命周期内已确认的桌台使用状态。 */
    fun confirmedUseStatuses(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        deskIds: List<Long>,
        authority: TableStatusSnapshotAuthority
    ): Map<Long, String> {
        // Read-only, but still requires an open transaction and an unchanged scope.
        check(database.inTransaction())
        require(authority.shopId == token.shopId)
        ShopDataScope.requireUnchanged(token)
        val prefix = prefix(token.shopId) + "desk:"
        // Duplicate ids are dropped and keys are queried in chunks of 300 per DAO call.
        return deskIds.distinct().chunked(300).flatMap { chunk ->
            database.coreKeyValueDao().getByKeys(chunk.map { prefix + it })
        }.mapNotNull {
            try {
                val json = JSON.parseObject(it.value)
                val confirmed = json.getString("leaderSn") == authority.leaderSn &&
                    json.getLongValue("epoch") == authority.epoch &&
                    json.getString("leaseId") == authority.leaseId
                // Entries from another authority lifecycle, and entries without useStatus (record
                // entries or desks stored without a state), are left out of the map.
                if (!confirmed) null else json.getString("useStatus")?.let { value ->
                    it.key.removePrefix(prefix).toLong() to DeskStatusEnum.fromValue(value).remoteValue
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                CoreLogger.e("TableStatusSnapshot", "已确认桌态读取失败 key=${it.key} raw=${it.value}", exception)
                null
            }
        }.toMap()
    }

    /**
     * Record entries carry a version but no useStatus.
     */
    fun recordRecords(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        recordIds: Set<Long>,
        version: TableStatusSnapshotVersion
    ) = recordKeys(database, token, recordIds.map { "record:$it" }, version)

    private fun recordKeys(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        suffixes: List<String>,
        version: TableStatusSnapshotVersion,
        states: Map<String, DeskStatusEnum> = emptyMap()
    ) {
        check(database.inTransaction())
        ShopDataScope.requirePublishedBinding(token)
        check(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token) == version.authority)
        // Each entry is overwritten unconditionally; callers are expected to have checked accepts
        // first.
        suffixes.forEach { suffix ->
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    prefix(token.shopId) + suffix,
                    JSONObject()
                        .fluentPut("leaderSn", version.authority.leaderSn)
                        .fluentPut("epoch", version.authority.epoch)
                        .fluentPut("leaseId", version.authority.leaseId)
                        .fluentPut("sequence", version.sequence)
                        .fluentPut("useStatus", states[suffix]?.remoteValue)
                        .toJSONString()
                )
            )
        }
        // With nothing written the sequence watermark is left untouched.
        if (suffixes.isEmpty()) return
        val sequenceKey = prefix(token.shopId) + "sequence"
        val current = database.coreKeyValueDao().getByKey(sequenceKey)?.value?.let(JSON::parseObject)
        // Raises the shop sequence when it belongs to another lifecycle or lags behind: stored 5
        // with version 9 becomes 9, so the next call to next issues 10 rather than reusing a
        // recorded number.
        if (current == null ||
            current.getString("leaderSn") != version.authority.leaderSn ||
            current.getLongValue("epoch") != version.authority.epoch ||
            current.getString("leaseId") != version.authority.leaseId ||
            current.getLongValue("sequence") < version.sequence
        ) database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(
                sequenceKey,
                JSONObject()
                    .fluentPut("leaderSn", version.authority.leaderSn)
                    .fluentPut("epoch", version.authority.epoch)
                    .fluentPut("leaseId", version.authority.leaseId)
                    .fluentPut("sequence", version.sequence).toJSONString()
            )
        )
    }
}
