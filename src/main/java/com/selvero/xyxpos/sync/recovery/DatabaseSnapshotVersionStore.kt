/*
 * Keeps a per-shop revision counter in `core_key_value` that SQLite triggers raise whenever one of
 * that shop's rows changes, along with a random epoch and a record of the last completed snapshot.
 * `ensure` rebuilds the triggers when the stored contract differs from the current one, and every
 * public read calls it first. `current` packs authority, epoch, revision and schema into a
 * `DatabaseSnapshotVersion`. `complete` stores such a version with the local revision it was taken
 * at, and `completed` returns it only while that revision is unchanged. Scope checks run between
 * steps, so a binding or origin change partway through throws.
 */
package com.selvero.xyxpos.sync.recovery

import androidx.sqlite.db.SupportSQLiteDatabase
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import org.json.JSONObject
import java.util.UUID

internal object DatabaseSnapshotVersionStore {
    /**
     * The trailing colon separates the shop id from the suffix, giving keys like
     * "database_snapshot_version:1:epoch" and "database_snapshot_version:1:completed".
     */
    private fun key(shopId: Long) = "database_snapshot_version:$shopId:"
    fun revisionKey(shopId: Long) = MasterDataVersionStore.revisionKey(shopId)
    private fun read(db: androidx.sqlite.db.SupportSQLiteDatabase, key: String): String? =
        db.query("SELECT value FROM core_key_value WHERE `key`=?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }
    private fun put(db: androidx.sqlite.db.SupportSQLiteDatabase, key: String, value: String) = db.execSQL(
        "INSERT OR REPLACE INTO core_key_value(`key`,value,updated_at) VALUES(?,?,0)",
        arrayOf(key, value)
    )
    /**
     * Checks the published shop binding first, then the caller's own origin check. Either one
     * throws to abort.
     */
    private fun validate(token: ShopDataScopeToken, validateOrigin: () -> Unit) {
        ShopDataScope.requirePublishedBinding(token); validateOrigin()
    }

    fun ensure(token: ShopDataScopeToken, validateOrigin: () -> Unit = {}) {
        validate(token, validateOrigin)
        val database = CoreDatabaseManager.database
        val db = database.openHelper.writableDatabase
        // Checks again after opening the database, because opening can take time and the scope may
        // change meanwhile.
        validate(token, validateOrigin)
        val prefix = key(token.shopId)
        // Built from `db.version`, so a schema upgrade changes the contract and forces the
        // triggers to be rebuilt against the new columns.
        val contract = "20:${db.version}"
        val current = read(db, "${prefix}contract") == contract
        validate(token, validateOrigin)
        // This read happens outside a transaction and only serves as a fast path. The
        // authoritative check is repeated inside.
        if (current) return
        ShopScopedDatabaseTransaction.run(database, token, validateOrigin) {
            // Another caller may have finished the rebuild while this one waited for the
            // transaction.
            if (read(db, "${prefix}contract") == contract) return@run
            // Replace this shop's revision triggers with ones matching the current schema.
            val names = db.query(
                "SELECT name FROM sqlite_master WHERE type='trigger' AND name GLOB ?",
                arrayOf("snapshot_version_${token.shopId}_*")
            ).use { buildList { while (it.moveToNext()) add(it.getString(0)) } }
            // Doubling backticks keeps each found name a single quoted identifier.
            names.forEach { db.execSQL("DROP TRIGGER `${it.replace("`", "``")}`") }
            // A fresh epoch on every rebuild means versions built afterwards carry a different
            // epoch string than any built before.
            put(db, "${prefix}epoch", UUID.randomUUID().toString())
            // An existing revision is kept across rebuilds. It is only seeded with 0 when missing.
            if (read(db, revisionKey(token.shopId)) == null) put(db, revisionKey(token.shopId), "0")
            put(db, "${prefix}contract", contract)
            // Drops the completed record, since it was measured under the old triggers.
            db.execSQL("DELETE FROM core_key_value WHERE `key`=?", arrayOf("${prefix}completed"))
            (InitialOrderDatabaseSnapshot.allTables() + "core_key_value").forEach { table ->
                val columns = db.query("PRAGMA table_info(`$table`)").use {
                    buildList { while (it.moveToNext()) add(it.getString(1)) }
                }
                // Each trigger bumps the shop's revision when a row of this shop changes.
                listOf("INSERT", "UPDATE", "DELETE").forEach { mutation ->
                    val scope = when (mutation) {
                        "INSERT" -> belongs(table, token, "NEW")
                        "DELETE" -> belongs(table, token, "OLD")
                        else -> "(${belongs(table, token, "OLD")} OR ${belongs(table, token, "NEW")}) AND (" +
                            columns.joinToString(" OR ") { "OLD.`$it` IS NOT NEW.`$it`" } + ")"
                    }
                    // Named to match the GLOB used above, so the next rebuild finds and drops it.
                    // An UPDATE trigger fires only if the row belonged to the shop before or after
                    // the change and at least one column really changed, so no-op updates leave
                    // the revision alone.
                    val name = "snapshot_version_${token.shopId}_${table}_${mutation}"
                    db.execSQL(
                        "CREATE TRIGGER `$name` AFTER $mutation ON `$table` WHEN $scope BEGIN " +
                            "UPDATE core_key_value SET value=CAST(value AS INTEGER)+1 WHERE `key`='${revisionKey(token.shopId)}'; " +
                            "END"
                    )
                }
            }
        }
    }

    // SQL condition telling whether the given trigger row (NEW or OLD) belongs to the token's shop.
    private fun belongs(table: String, token: ShopDataScopeToken, row: String) = if (table == "core_key_value") {
        ("(" + InitialOrderDatabaseSnapshot.keyPredicate(token.shopId) +
            ") AND `key` NOT GLOB 'pos.shift.snapshot_version.${token.shopId}.*' " +
            "AND `key` NOT GLOB 'goods_status_snapshot:${token.shopId}:*' " +
            "AND `key` NOT GLOB 'goods_catalog_snapshot:${token.shopId}:*' " +
            "AND `key` NOT GLOB 'table_status_snapshot:${token.shopId}:*' " +
            "AND `key` NOT GLOB 'order_replica_version:${token.shopId}:*' " +
            "AND `key` NOT GLOB 'inventory_replica_version:${token.shopId}:*' " +
            "AND `key` != 'shop_order_flow_version:${token.shopId}'")
            .replace("`key`", "$row.`key`").replace("`value`", "$row.`value`")
    } else if (table in InitialOrderDatabaseSnapshot.globalTables) "1=1"
    else "$row.`${InitialOrderDatabaseSnapshot.shopColumn(table)}`=${token.shopId}"

    /**
     * Runs `ensure` first, so the epoch and revision keys exist before the `checkNotNull` reads.
     */
    fun current(token: ShopDataScopeToken, authority: String, validateOrigin: () -> Unit = {}): DatabaseSnapshotVersion {
        ensure(token, validateOrigin)
        val db = CoreDatabaseManager.database.openHelper.readableDatabase
        val epoch = checkNotNull(read(db, "${key(token.shopId)}epoch"))
        // The epoch becomes "<authority>:<epoch>", the schema is the live database version, and
        // the minimum comes from `MasterDataVersionStore`.
        return DatabaseSnapshotVersion("$authority:$epoch", checkNotNull(read(db, revisionKey(token.shopId))).toLong(), db.version, MasterDataVersionStore.minimumRequestVersion(token.shopId)).also {
            validate(token, validateOrigin)
        }
    }

    /**
     * Returns the trigger-maintained counter for the token's shop.
     */
    fun localRevision(token: ShopDataScopeToken, validateOrigin: () -> Unit = {}): Long {
        ensure(token, validateOrigin)
        val db = CoreDatabaseManager.database.openHelper.readableDatabase
        val revision = checkNotNull(read(db, revisionKey(token.shopId))).toLong()
        validate(token, validateOrigin)
        return revision
    }

    /**
     * Returns the stored completed version, or null if there is none or it is stale.
     */
    fun completed(token: ShopDataScopeToken, validateOrigin: () -> Unit = {}): DatabaseSnapshotVersion? {
        ensure(token, validateOrigin)
        val raw = read(CoreDatabaseManager.database.openHelper.readableDatabase, "${key(token.shopId)}completed")
        validate(token, validateOrigin)
        // No record yet means nothing has completed.
        val value = raw?.let(::JSONObject) ?: return null
        // Any change to this shop's rows after completion raises the revision, so the stored value
        // no longer matches and the record counts as stale. For example, stored 5 against current
        // 6 returns null.
        if (value.getLong("localRevision") != localRevision(token, validateOrigin)) return null
        return DatabaseSnapshotVersion.parse(value.getJSONObject("version")).also { validate(token, validateOrigin) }
    }

    /**
     * Records `version` as completed at `localRevision`.
     */
    fun complete(token: ShopDataScopeToken, version: DatabaseSnapshotVersion, localRevision: Long, validateOrigin: () -> Unit = {}) {
        validate(token, validateOrigin)
        val database = CoreDatabaseManager.database
        val db = database.openHelper.writableDatabase
        ShopScopedDatabaseTransaction.run(database, token, validateOrigin) {
            // Installed even when the revision check below fails and no record is written.
            MasterDataVersionStore.installMinimumVersion(token, version.minimumRequestVersion)
            // The record is written only if no row changed since the snapshot was taken at
            // `localRevision`. Otherwise nothing is saved, and `completed` keeps returning null.
            if (read(db, revisionKey(token.shopId))?.toLong() == localRevision) {
                put(db, "${key(token.shopId)}completed", JSONObject().put("version", version.json()).put("localRevision", localRevision).toString())
            }
        }
    }
}
