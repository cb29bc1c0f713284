/*
 * Builds a per-shop copy of the local SQLite database in a separate file, and replaces one shop's
 * local rows with the contents of such a file. export filters every shared table by shop, except
 * global tables, into an attached file. It rewrites the order, inventory, table-status and
 * kitchen-state keys so they carry the current serving authority, and records shop id and schema
 * version in bootstrap_meta. import checks that file's integrity, metadata and shop scoping. Then,
 * in one transaction, it deletes the shop's local rows, copies the file's rows in, merges
 * role-permission and kitchen state, and raises the stored revision. Both paths re-run a
 * validation closure between steps, and TransferDatabase runs the SQL either on Room's own
 * connection or on a separately opened SQLite connection.
 */
package com.selvero.xyxpos.sync.recovery

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.sqlite.db.SupportSQLiteDatabase
import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.InventoryReplicaVersionStore
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderReplicaVersionStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotAuthority
import com.selvero.xyxpos.core.data.order.TableStatusSnapshotVersions
import com.selvero.xyxpos.core.data.permission.retainedRolePermissionCacheRows
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.sync.MasterDataVersionStore
import com.selvero.xyxpos.core.data.sync.ReplicaReplacementBaseline
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.sync.masterdata.MasterDataCacheTransferPolicy
import java.io.Closeable
import java.io.File
import java.util.UUID

/**
 * Holds no state of its own: every call works only on its arguments, the core database and the
 * snapshot file.
 */
object InitialOrderDatabaseSnapshot {

    /**
     * Order-side tables copied per shop. allTables() puts them before masterTables; import deletes
     * in the reverse of that order and inserts in the forward order.
     */
    val tables = listOf(
        "order_info",
        "order_info_detail",
        "order_goods_item",
        "order_package_item",
        "order_payment",
        "order_payment_transaction",
        "order_tax_record",
        "order_additional_record",
        "order_flow_config",
        "order_process",
        "order_process_order_link",
        "order_process_upload_boundary",
        "order_process_upload_task",
        "order_backend_acknowledgement",
        "desk_record",
        "order_audit_request_snapshot",
        "handover_record",
        "member_recharge_record",
        "hold_order",
        "goods_inventory_lock",
        "order_approval_continuation",
        "dining_queue_ticket",
        "dining_queue_counter",
    )
    /**
     * Master-data tables, also copied per shop except those in globalTables; they follow the order
     * tables in allTables().
     */
    private val masterTables = listOf(
        "employee_user",
        "desk_area",
        "desk_model",
        "desk_info",
        "goods_category",
        "goods_unit",
        "goods_label",
        "goods_info",
        "goods_package",
        "goods_inventory",
        "goods_specification",
        "goods_practice_category",
        "goods_practice",
        "goods_ingredient_category",
        "goods_ingredient",
        "ass_goods_specification",
        "ass_goods_practice",
        "ass_goods_ingredient",
        "ass_package_goods",
        "ass_goods_label",
        "shop_info",
        "shop_note",
        "shop_payee_bill",
        "shop_stall",
        "pay_channel",
        "shop_pay_channel",
        "mem_recharge_setting",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
        "ad_plan",
        "ad_material",
    )
    /**
     * Tables whose shop column is the camel-case deptId; shopColumn consults this set only after
     * its explicit cases.
     */
    private val camelShopTables = setOf(
        "desk_area",
        "desk_model",
        "desk_info",
        "shop_payee_bill",
        "shop_stall",
        "shop_scan_config",
        "shop_erase_config",
        "shop_additional_fee",
        "shop_tax_fee",
        "shop_service_fee",
        "shop_cash_denomination",
        "ad_plan",
        "ad_material",
    )
    /**
     * Tables copied whole with no shop filter: export copies all their rows, import deletes all
     * local rows with "1=1" and skips the cross-shop check for them.
     */
    internal val globalTables = setOf("pay_channel")

    /**
     * Order tables first, then master tables.
     */
    internal fun allTables(): List<String> = tables + masterTables

    /**
     * Maps a table to the column holding its shop id; explicit names win over the set test. For
     * example, "desk_record" gives deptId, "shop_info" gives id because its row is the shop
     * itself, and "goods_info" falls through to dept_id. For global tables the result is never
     * used.
     */
    internal fun shopColumn(table: String): String = when (table) {
        "desk_record" -> "deptId"
        "dining_queue_ticket", "dining_queue_counter" -> "shopId"
        "order_audit_request_snapshot" -> "shop_id"
        "order_approval_continuation", "employee_user" -> "shop_id"
        "shop_info" -> "id"
        in camelShopTables -> "deptId"
        else -> "dept_id"
    }

    /**
     * Builds the SQL condition that picks this shop's core_key_value rows. In GLOB, '*' matches
     * any suffix, and patterns without it match one exact key. With shopId 7, "kds_state:7:*"
     * matches "kds_state:7:42" but not "kds_state:70:42", because the ':' after the id must follow
     * at once. Payment operation keys are selected by their value naming this shop's intent.
     * Refund-audit keys are accepted only with no further colon segment after the one following
     * the shop id. The outer parentheses keep the GLOB alternatives together before the OR with
     * the quoted IN list, whose single quotes are doubled for SQL.
     */
    internal fun keyPredicate(shopId: Long) = "(" + listOf(
        "order_inventory_consumption_${shopId}_*",
        "order_mutation_receipt:v2:$shopId:*",
        "order_mutation_publication:$shopId:*",
        "master_handoff_import:$shopId:*",
        "master_handoff_recovered:$shopId:*",
        "master_handoff_recovered_inventory:$shopId:*",
        "offline_business_completed:$shopId:*",
        "kds_state:$shopId:*",
        "kds_item_root:$shopId:*",
        "pickup_fact:$shopId:*",
        "pickup_receipt:$shopId:*",
        "pickup_screens:$shopId",
        "pickup_rules:$shopId",
        "pickup_received:$shopId:*",
        "pickup_clock:$shopId",
        "dining_queue:$shopId:*",
        "dining_queue_config:$shopId",
        "kds_notice_batch:$shopId:*",
        "kds_notice_before:$shopId:*",
        "kds_notice_pending:$shopId:*",
        "desk_open_receipt:$shopId:*",
        "desk_mutation_publication:$shopId:*",
        "table_status_snapshot:$shopId:*",
        "order_replica_version:$shopId:*",
        "inventory_replica_version:$shopId:*",
        "desk_edit_receipt:$shopId:*",
        "desk_clean_receipt:$shopId:*",
        "held_order_deletion_pending:$shopId:*",
        "master_payment_receipt:v1:$shopId:*",
        "payment.creation.intent.v1.$shopId.*",
        "payment.creation.remote.v1.$shopId.*",
        "payment.creation.pending.v1.$shopId.*",
        "master_recharge_command:v1:$shopId:*",
        "master_recharge_payment:v1:$shopId:*",
        "member_recharge_publication:$shopId:*",
        "goods_status_receipt:$shopId:*",
        "goods_status_publication:$shopId:*",
        "goods_status_snapshot:$shopId:*",
        "goods_catalog_snapshot:$shopId:*",
        "master_handover_command:v1:$shopId:*",
        "pos.shift_session_records.$shopId",
        "master_handover_pending:v1:$shopId:*",
        "master_handover_report_pending:v1:$shopId:*",
        "shift_open_pending:v1:$shopId:*",
        "real_data.shop_business_time.$shopId.raw",
        "shop_order_flow_settings:$shopId",
        "shop_order_flow_version:$shopId",
        "shop_order_flow_publication:$shopId",
        "pos.role_permission.$shopId.*",
        "role_permission_publication:$shopId",
        "shift_cash_command:v1:$shopId:*",
        "shift_cash_publication:v1:$shopId:*",
        "pos.shift.cash_reserve.$shopId.*",
        "pos.shift.modified_handover_cash.$shopId.*",
        "pos.shift.snapshot_version.$shopId.*",
        "order_void_confirmed:$shopId:*",
        "order_void_retained:$shopId:*",
    ).joinToString(" OR ") { "`key` GLOB '$it'" } +
        " OR (`key` GLOB 'payment.creation.operation.v1.*' AND `value` GLOB 'payment.creation.intent.v1.$shopId.*') " +
        "OR (`key` GLOB 'order.refund.audit.v1:$shopId:*' AND `key` NOT GLOB 'order.refund.audit.v1:*:*:*')" +
        ") OR `key` IN (${MasterDataCacheTransferPolicy.keys(shopId, MasterDataCacheTransferPolicy.defaultTaskNames()).joinToString(",") { "'${it.replace("'", "''")}'" }})"

    /**
     * Writes this shop's snapshot to file, which must not exist yet. Throws if the token resolves
     * no table-status authority, or if any validation fails partway.
     */
    fun export(file: File, token: ShopDataScopeToken, validateAuthority: () -> Unit = {}) {
        // Resolved once; validatePublication compares every later resolution with this value, so a
        // leader, epoch or lease change during the export fails a check.
        val authority = requireNotNull(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token))
        // Requires the published shop binding, runs the caller's extra check, and confirms the
        // authority is unchanged; it is called before and after each costly step.
        val validatePublication = {
            ShopDataScope.requirePublishedBinding(token)
            validateAuthority()
            check(OrderSyncBridge.resolveTableStatusSnapshotAuthority(token) == authority)
        }
        validatePublication()
        // Receives the authority's leaderSn and leaseId plus the validation closure, and runs
        // before any file is touched.
        ShopOrderFlowSettingsStore.capture(
            CoreDatabaseManager.database,
            token,
            authority.leaderSn,
            authority.leaseId,
            validatePublication,
        )
        // The target is created fresh below. A leftover file would already hold tables, and CREATE
        // TABLE into it would fail.
        require(!file.exists())
        val sourcePath = CoreDatabaseManager.database.openHelper.readableDatabase.path
        validatePublication()
        // Set only when a private VACUUM copy is made; null means the copy is read straight from
        // the live database.
        var stableSourceFile: File? = null
        // From API 30, for an on-disk database, the data is read from a VACUUM INTO copy instead
        // of the live file. On older versions or an in-memory database,
        // TransferDatabase.open(null) reads the live database.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !sourcePath.isNullOrBlank() &&
            sourcePath != ":memory:"
        ) {
            // A random "send-" file next to the target; it is assigned before VACUUM so the
            // finally below can delete it once it exists.
            val candidate = File(file.parentFile, "send-${UUID.randomUUID()}.db").also {
                stableSourceFile = it
            }
            try {
                // A read-only connection is enough because VACUUM INTO writes only the target file
                // named by the bound path.
                SQLiteDatabase.openDatabase(sourcePath, null, SQLiteDatabase.OPEN_READONLY)
                    .use { it.execSQL("VACUUM INTO ?", arrayOf(candidate.absolutePath)) }
            } catch (error: Exception) {
                // A partly written copy is removed before the error propagates, since the outer
                // finally is not yet in force.
                candidate.delete()
                throw error
            }
        }
        try {
            validatePublication()
            // Creates an empty SQLite file so the later ATTACH opens an existing database; the
            // connection closes at once.
            SQLiteDatabase.openOrCreateDatabase(file, null).use {}
            // With a VACUUM copy, main is that copy opened read-write; otherwise it is the live
            // database.
            TransferDatabase.open(stableSourceFile).use { database ->
                validatePublication()
                // A random alias keeps this attachment from clashing with any other schema name on
                // the same connection.
                val alias = "initial_export_${UUID.randomUUID().toString().replace("-", "")}"
                database.attach(file, alias)
                try {
                    // All writes into the file happen in one non-exclusive transaction guarded by
                    // validatePublication. The block writes bootstrap_meta with shop id, the
                    // connection's schema version and authoritative=1, then copies each table and
                    // this shop's key-value rows. It then replaces the shop's order and inventory
                    // replica-version keys with ones rebuilt from the copied order_info and
                    // goods_inventory rows. Each value is stamped with the current ServingMaster
                    // authority, and an order whose revision is null gets version 0.
                    database.transaction(token, validatePublication, nonExclusive = true, block = {
                        database.execSQL(
                            "CREATE TABLE $alias.bootstrap_meta(shop_id INTEGER NOT NULL, schema_version INTEGER NOT NULL, authoritative INTEGER NOT NULL)",
                        )
                        database.execSQL(
                            "INSERT INTO $alias.bootstrap_meta VALUES(?,?,1)",
                            arrayOf(token.shopId, database.version),
                        )
                        allTables().forEach { table ->
                            validatePublication()
                            val primaryKey = database.query("PRAGMA main.table_info(`$table`)").use {
                                buildList { while (it.moveToNext()) if (it.getInt(5) > 0) add(it.getInt(5) to it.getString(1)) }
                            }.sortedBy { it.first }.joinToString(",") { "`${it.second}`" }
                            // A table with no primary key aborts the export; the key is what gives
                            // the copied rows a fixed order.
                            check(primaryKey.isNotBlank()) { "共享表缺少稳定主键 table=$table" }
                            // CREATE TABLE AS SELECT copies columns and rows but not constraints
                            // or indexes, so the file's tables have no keys; import inserts into
                            // main, whose tables keep theirs.
                            if (table in globalTables) {
                                database.execSQL(
                                    "CREATE TABLE $alias.`$table` AS SELECT * FROM main.`$table` ORDER BY $primaryKey",
                                )
                            } else {
                                // Only rows whose shop column equals the token's shop are copied,
                                // ordered by primary key so repeated exports list rows the same
                                // way.
                                database.execSQL(
                                    "CREATE TABLE $alias.`$table` AS SELECT * FROM main.`$table` WHERE `${shopColumn(table)}`=? ORDER BY $primaryKey",
                                    arrayOf(token.shopId),
                                )
                            }
                        }
                        database.execSQL(
                            "CREATE TABLE $alias.core_key_value AS SELECT * FROM main.core_key_value WHERE ${keyPredicate(token.shopId)} ORDER BY `key`"
                        )
                        val orderVersionPrefix = OrderReplicaVersionStore.prefix(token.shopId)
                        database.execSQL(
                            "DELETE FROM $alias.core_key_value WHERE `key` GLOB ?",
                            arrayOf(orderVersionPrefix + "*"),
                        )
                        database.execSQL(
                            "INSERT INTO $alias.core_key_value(`key`,value,updated_at) " +
                                "SELECT ? || id, ? || COALESCE(revision,0) || '}', 0 " +
                                "FROM $alias.order_info WHERE dept_id=?",
                            arrayOf(
                                orderVersionPrefix,
                                OrderReplicaVersionStore.valuePrefix(
                                    GoodsInventoryWriteAuthority.ServingMaster(
                                        token.shopId,
                                        authority.leaderSn,
                                        authority.epoch,
                                        authority.leaseId,
                                    ),
                                ),
                                token.shopId,
                            ),
                        )
                        val inventoryVersionPrefix = "inventory_replica_version:${token.shopId}:"
                        database.execSQL(
                            "DELETE FROM $alias.core_key_value WHERE `key` GLOB ?",
                            arrayOf(inventoryVersionPrefix + "*"),
                        )
                        database.execSQL(
                            "INSERT INTO $alias.core_key_value(`key`,value,updated_at) " +
                                "SELECT ? || target_type || ':' || target_id || ':' || spec_id, " +
                                "? || version || '}', 0 " +
                                "FROM $alias.goods_inventory WHERE dept_id=?",
                            arrayOf(
                                inventoryVersionPrefix,
                                InventoryReplicaVersionStore.valuePrefix(
                                    GoodsInventoryWriteAuthority.ServingMaster(
                                        token.shopId,
                                        authority.leaderSn,
                                        authority.epoch,
                                        authority.leaseId,
                                    ),
                                ),
                                token.shopId,
                            ),
                        )
                        val sequencePrefix = TableStatusSnapshotVersions.prefix(token.shopId)
                        val latestRaw = database.query(
                            "SELECT value FROM $alias.core_key_value WHERE `key`=?",
                            arrayOf("${sequencePrefix}sequence"),
                        ).use { if (it.moveToFirst()) it.getString(0) else null }
                        val latest = latestRaw?.let { JSON.parseObject(it) }?.takeIf {
                            // The stored table-status sequence is kept only if it names the
                            // captured leaderSn, epoch and leaseId and has a positive sequence;
                            // otherwise latest is null. The per-desk and per-record sequence keys
                            // are always deleted and are regenerated only when latest is kept. For
                            // example, sequence 5 written under an older epoch leaves no desk: or
                            // record: keys in the file.
                            it.getString("leaderSn") == authority.leaderSn &&
                                it.getLongValue("epoch") == authority.epoch &&
                                it.getString("leaseId") == authority.leaseId &&
                                it.getLongValue("sequence") > 0L
                        }
                        database.execSQL(
                            "DELETE FROM $alias.core_key_value WHERE `key` GLOB ? OR `key` GLOB ?",
                            arrayOf("${sequencePrefix}desk:*", "${sequencePrefix}record:*"),
                        )
                        latest?.let {
                            // Each copied desk_info and desk_record row gets one key carrying the
                            // same sequence JSON; both tables use deptId, matching shopColumn.
                            listOf("desk_info" to "desk:", "desk_record" to "record:").forEach { (table, prefix) ->
                                database.execSQL(
                                    "INSERT INTO $alias.core_key_value(`key`,value,updated_at) " +
                                        "SELECT ? || id, ?, 0 FROM $alias.`$table` WHERE deptId=?",
                                    arrayOf(sequencePrefix + prefix, it.toJSONString(), token.shopId),
                                )
                            }
                        }
                        val stateRows = database.query(
                            "SELECT `key`,value FROM $alias.core_key_value WHERE `key` GLOB ?",
                            arrayOf("kds_state:${token.shopId}:*"),
                        ).use { cursor ->
                            val rows = mutableListOf<Pair<String, String>>()
                            // Each kds_state value is decoded and re-encoded, so the file holds
                            // what encodeState produces. Pairs are collected first and updated
                            // only after the cursor closes.
                            while (cursor.moveToNext()) {
                                val key = cursor.getString(0)
                                rows += key to KdsStateSnapshot.decodeState(cursor.getString(1)).encodeState()
                            }
                            rows
                        }
                        stateRows.forEach { (key, value) ->
                            database.execSQL(
                                "UPDATE $alias.core_key_value SET value=? WHERE `key`=?",
                                arrayOf(value, key),
                            )
                        }
                    })
                } finally {
                    // Runs even when the block throws. Only a Room connection needs an explicit
                    // DETACH; a file connection ends its attachments when TransferDatabase closes.
                    database.detach(alias)
                }
            }
        } finally {
            // The use block has already closed the connection to the VACUUM copy, so the file can
            // be removed whether the export succeeded or not.
            stableSourceFile?.delete()
        }
        // One last check after the file is complete; a binding or authority change during the copy
        // still fails the export here.
        validatePublication()
        CoreLogger.i("DatabaseBootstrap", "snapshot exported shopId=${token.shopId} bytes=${file.length()}")
    }

    /**
     * Replaces this shop's local rows with those in file and returns the revision stored
     * afterwards, or null if that key is absent. The local revision must still equal
     * expectedLocalRevision. masterRevision must be at least minimumRequestVersion, which must not
     * be negative.
     */
    fun `import`(
        file: File,
        token: ShopDataScopeToken,
        expectedLocalRevision: Long,
        validateAuthority: () -> Unit = {},
        minimumRequestVersion: Long = 0L,
        masterRevision: Long = 0L,
    ): Long? {
        // Written only at the end of the transaction block.
        var resolvedRevision: Long? = null
        var retainedKeys: List<String> = emptyList()
        // Unlike export, the validation here does not compare table-status authority; it only
        // checks the binding and the caller's check.
        val publication = {
            ShopDataScope.requirePublishedBinding(token)
            validateAuthority()
        }
        publication()
        // A separate read-only connection is used to vet the file before the live database is
        // touched; it is closed in the finally.
        val sourceDb = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            publication()
            // SQLite's quick_check returns the single row "ok" when it finds no problems; any
            // other result aborts.
            val quickCheck = sourceDb.rawQuery("PRAGMA quick_check", null).use { cursor ->
                buildList { while (cursor.moveToNext()) add(cursor.getString(0)) }
            }
            check(quickCheck == listOf("ok")) { "快照数据库完整性检查失败 shopId=${token.shopId} file=${file.absolutePath} result=$quickCheck" }
            // Exactly one bootstrap_meta row is accepted: same shop, same schema version as the
            // local database, and authoritative=1. A second row fails the last check.
            sourceDb.rawQuery("SELECT shop_id,schema_version,authoritative FROM bootstrap_meta", null).use { cursor ->
                check(cursor.moveToFirst()) { "快照缺少元数据 shopId=${token.shopId} file=${file.absolutePath}" }
                val sourceShopId = cursor.getLong(0)
                val sourceVersion = cursor.getInt(1)
                val authoritative = cursor.getInt(2)
                val localVersion = CoreDatabaseManager.database.openHelper.readableDatabase.version
                publication()
                val location = "shopId=${token.shopId} sourceShopId=$sourceShopId localVersion=$localVersion sourceVersion=$sourceVersion authoritative=$authoritative file=${file.absolutePath}"
                check(sourceShopId == token.shopId) { "跨店快照元数据 $location" }
                check(sourceVersion == localVersion) { "快照数据库版本不一致，请统一主分机应用版本 $location" }
                check(authoritative == 1) { "快照不是权威业务副本 $location" }
                check(!cursor.moveToNext()) { "快照元数据重复 $location" }
            }
            // Any row in a non-global table whose shop column is NULL or names another shop aborts
            // the import. The id is bound as text because rawQuery takes only string arguments.
            allTables().filter { it !in globalTables }.forEach { table ->
                publication()
                sourceDb.rawQuery(
                    "SELECT 1 FROM `$table` WHERE `${shopColumn(table)}` IS NULL OR `${shopColumn(table)}`<>? LIMIT 1",
                    arrayOf(token.shopId.toString()),
                ).use { check(!it.moveToFirst()) { "跨店快照 table=$table shopId=${token.shopId}" } }
            }
            // Key-value rows outside keyPredicate are only logged and are never imported. COALESCE
            // turns a NULL result, such as from a NULL key, into 0 so those rows are reported too.
            sourceDb.rawQuery(
                "SELECT `key`,value,updated_at FROM core_key_value WHERE COALESCE((${keyPredicate(token.shopId)}),0)=0",
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    publication()
                    CoreLogger.w(
                        "DatabaseBootstrap",
                        "忽略快照中的非共享配置 shopId=${token.shopId} file=${file.absolutePath} " +
                            "key=${cursor.getString(0)} value=${cursor.getString(1)} updatedAt=${cursor.getString(2)}",
                    )
                }
            }
        } finally {
            // Closed before the live transaction begins, so that transaction only reads the file
            // through the ATTACH below.
            sourceDb.close()
        }
        publication()
        // With no file argument this is Room's connection for an in-memory database, or else a
        // separate connection to the same database file.
        TransferDatabase.open().use { database ->
            publication()
            val alias = "initial_import_${UUID.randomUUID().toString().replace("-", "")}"
            database.attach(file, alias)
            try {
                // The replacement is one transaction whose commit runs inside
                // ShopDataScope.withUnchanged. It first reads the shop's stored revision, failing
                // if it is missing, and passes it with expectedLocalRevision to
                // ReplicaReplacementBaseline.requireUnchanged. It then gets the role-permission
                // rows to carry over from retainedRolePermissionCacheRows, given the local and
                // incoming sets. Kitchen states from both databases, incoming first, are grouped
                // by root item for the merge below.
                database.transaction(token, publication, protectBinding = true, block = {
                    val current = database.query(
                        "SELECT value FROM core_key_value WHERE `key`=?",
                        arrayOf(DatabaseSnapshotVersionStore.revisionKey(token.shopId)),
                    ).use { if (it.moveToFirst()) it.getString(0).toLong() else error("副本覆盖缺少原本机变动计数 token=$token expectedLocalRevision=$expectedLocalRevision") }
                    ReplicaReplacementBaseline.requireUnchanged(token.shopId, expectedLocalRevision, current)
                    val copiedTables = allTables() + "core_key_value"
                    val inheritedRolePermissions = retainedRolePermissionCacheRows(
                        token.shopId,
                        database.permissionRows("main", token),
                        database.permissionRows(alias, token),
                    )
                    val incomingKitchen = database.kitchenRows(alias, token).values +
                        database.kitchenRows("main", token).values
                    val availableKitchen = incomingKitchen.groupBy { it.rootItemId }.values.mapNotNull { roots ->
                        require(roots.all { it.shopId == token.shopId && it.packageItem == roots.first().packageItem })
                        // 相同事件标识只能代表同一份事实。
                        roots.groupBy { it.eventId }.values.forEach { values ->
                            val normalized = values.map {
                                // Row completion event ids are blanked so that two snapshots with
                                // the same event id are compared on their facts alone.
                                it.copy(rows = it.rows.map { row -> row.copy(completedEventId = "") })
                            }
                            // Snapshots that share an event id but differ in facts abort the whole
                            // import rather than one being chosen.
                            require(normalized.all { it.sameFact(normalized.first()) }) { "相同厨房事件身份携带不同事实" }
                        }
                        // Whichever side holds the highest version by compareVersion wins; groupBy
                        // never yields an empty group, so requireNotNull does not fail here.
                        val latest = requireNotNull(roots.maxWithOrNull(KdsStateSnapshot::compareVersion))
                        // The order is looked up only among the incoming snapshot's item rows for
                        // this shop. A root whose item is not there yields null, and mapNotNull
                        // drops its kitchen state.
                        val order = database.orderIdForRoot(alias, token.shopId, latest.rootItemId, latest.packageItem)
                        // routedTo receives the found order id and its result is what gets
                        // written. Afterwards each item id may appear under only one root; an item
                        // claimed by two roots fails the import.
                        order?.let(latest::routedTo)
                    }
                    require(availableKitchen.flatMap { it.rows }.map { it.itemId }.distinct().size == availableKitchen.sumOf { it.rows.size }) {
                        "厨房分份行已经属于其它菜品"
                    }
                    copiedTables.forEach { table ->
                        publication()
                        val mainColumns = database.query("PRAGMA main.table_info(`$table`)").use {
                            buildList { while (it.moveToNext()) add(it.getString(1)) }
                        }
                        val sourceColumns = database.query("PRAGMA $alias.table_info(`$table`)").use {
                            buildList { while (it.moveToNext()) add(it.getString(1)) }
                        }
                        // Only the sets must match, because the insert below names columns
                        // explicitly: main [id,name] with source [name,id] passes, while an extra
                        // column on either side fails.
                        check(mainColumns.toSet() == sourceColumns.toSet()) {
                            "快照字段不一致 shopId=${token.shopId} table=$table " +
                                "localColumns=$mainColumns sourceColumns=$sourceColumns"
                        }
                    }
                    copiedTables.asReversed().forEach { table ->
                        publication()
                        // Deletes run in reverse copy order, core_key_value first. Key-value rows
                        // are limited to this shop's keys, global tables lose all rows, and other
                        // tables lose only this shop's rows.
                        val predicate = when {
                            table == "core_key_value" -> keyPredicate(token.shopId)
                            table in globalTables -> "1=1"
                            else -> "`${shopColumn(table)}`=?"
                        }
                        // Only the shop-column predicate has a placeholder, so only that branch
                        // binds the shop id.
                        if (table == "core_key_value" || table in globalTables) {
                            database.execSQL("DELETE FROM main.`$table` WHERE $predicate")
                        } else {
                            database.execSQL("DELETE FROM main.`$table` WHERE $predicate", arrayOf(token.shopId))
                        }
                    }
                    copiedTables.forEach { table ->
                        publication()
                        // The column list comes from main, so the SELECT reads the file's columns
                        // by name in main's order.
                        val columns = database.query("PRAGMA main.table_info(`$table`)").use {
                            buildList { while (it.moveToNext()) add(it.getString(1)) }
                        }.joinToString(",") { "`$it`" }
                        // For core_key_value the key filter is applied again, so the keys logged
                        // and skipped during vetting are never copied; the other tables were
                        // already checked for this shop.
                        database.execSQL(
                            "INSERT INTO main.`$table` ($columns) SELECT $columns FROM $alias.`$table`" +
                                if (table == "core_key_value") " WHERE ${keyPredicate(token.shopId)}" else "",
                        )
                    }
                    inheritedRolePermissions.forEach { row ->
                        database.execSQL(
                            "INSERT INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,?)",
                            arrayOf(row.key, row.value, row.updatedAt),
                        )
                    }
                    database.execSQL(
                        "DELETE FROM main.core_key_value WHERE `key` GLOB ? OR `key` GLOB ?",
                        arrayOf("kds_state:${token.shopId}:*", "kds_item_root:${token.shopId}:*"),
                    )
                    availableKitchen.forEach { snapshot ->
                        database.execSQL(
                            "INSERT OR REPLACE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,?)",
                            arrayOf(
                                KdsStateStore.key(token.shopId, snapshot.orderId, snapshot.rootItemId),
                                snapshot.encodeState(),
                                System.currentTimeMillis(),
                            ),
                        )
                        // The incoming kds_state and kds_item_root keys were deleted just before
                        // this loop. Each merged state is then stored under KdsStateStore.key with
                        // its routed order id, and each of its rows points back to the root
                        // through a kds_item_root key.
                        snapshot.rows.forEach { row ->
                            database.execSQL(
                                "INSERT OR REPLACE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,?)",
                                arrayOf(
                                    "kds_item_root:${token.shopId}:${row.itemId}",
                                    snapshot.rootItemId.toString(),
                                    System.currentTimeMillis(),
                                ),
                            )
                        }
                    }
                    retainedKeys = inheritedRolePermissions.map { it.key }
                    publication()
                    require(minimumRequestVersion >= 0L)
                    require(masterRevision >= minimumRequestVersion)
                    if (masterRevision > 0L) {
                        // The revision key is created only when absent. The UPDATE then keeps the
                        // larger of the stored value and masterRevision, so it never drops: stored
                        // 12 with master 9 stays 12, and stored 5 becomes 9. With masterRevision 0
                        // no row is added and the value stays as it was. minimum_request_version
                        // is then overwritten, and the final value is read back.
                        database.execSQL(
                            "INSERT OR IGNORE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,0)",
                            arrayOf(DatabaseSnapshotVersionStore.revisionKey(token.shopId), masterRevision.toString()),
                        )
                    }
                    database.execSQL(
                        "UPDATE main.core_key_value SET value=MAX(CAST(value AS INTEGER),?) WHERE `key`=?",
                        arrayOf(masterRevision, DatabaseSnapshotVersionStore.revisionKey(token.shopId)),
                    )
                    database.execSQL(
                        "INSERT OR REPLACE INTO main.core_key_value(`key`,value,updated_at) VALUES(?,?,0)",
                        arrayOf(MasterDataVersionStore.prefix(token.shopId) + "minimum_request_version", minimumRequestVersion.toString()),
                    )
                    resolvedRevision = database.query(
                        "SELECT value FROM core_key_value WHERE `key`=?",
                        arrayOf(DatabaseSnapshotVersionStore.revisionKey(token.shopId)),
                    ).use { if (it.moveToFirst()) it.getString(0).toLong() else null }
                })
            } finally {
                // Runs after commit or rollback, since transaction() has ended the transaction by
                // then.
                database.detach(alias)
            }
        }
        // Logs the role-permission keys carried over from the local database.
        CoreLogger.i(
            "PosRolePermission",
            "整库权限缓存合并 shopId=${token.shopId} retainedKeys=$retainedKeys",
        )
        // Asks Room to re-check its tracked tables so observers see the replaced rows.
        CoreDatabaseManager.database.invalidationTracker.refreshVersionsAsync()
        CoreLogger.i(
            "DatabaseBootstrap",
            "snapshot imported shopId=${token.shopId} bytes=${file.length()}",
        )
        // Null only when the revision key is absent after the transaction.
        return resolvedRevision
    }

    /**
     * Wraps exactly one connection: Room's own one in roomDb, or a plain SQLiteDatabase in fileDb,
     * as chosen by open. close() closes only fileDb and never Room's connection.
     */
    private class TransferDatabase private constructor(
        private val roomDb: SupportSQLiteDatabase?,
        private val fileDb: SQLiteDatabase?,
    ) : Closeable {
        /**
         * A file and alias whose ATTACH is deferred; transaction() runs it right after the
         * transaction begins, and attach() allows only one.
         */
        private var attachment: Pair<File, String>? = null

        companion object {
            /**
             * With sourceFile, opens that file read-write. Otherwise it works on the live
             * database.
             */
            fun open(sourceFile: File? = null): TransferDatabase {
                if (sourceFile != null) return TransferDatabase(
                    null,
                    SQLiteDatabase.openDatabase(sourceFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE),
                )
                val rawDatabase = CoreDatabaseManager.database.openHelper.writableDatabase
                val sourcePath = rawDatabase.path
                // An in-memory database is reachable only through Room's connection, since a new
                // connection would open a different, empty in-memory database.
                if (sourcePath == ":memory:" || sourcePath.isNullOrBlank()) return TransferDatabase(rawDatabase, null)
                // Write-ahead logging is requested only from API 28 and only when Room's
                // connection already uses it, so both connections open the file the same way.
                val openFlags = SQLiteDatabase.OPEN_READWRITE or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && rawDatabase.isWriteAheadLoggingEnabled) {
                        SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
                    } else {
                        0
                    }
                val database = SQLiteDatabase.openDatabase(sourcePath, null, openFlags).apply {
                    // Waits up to 10000 ms for locks held by other connections, such as Room's,
                    // instead of failing at once as busy.
                    rawQuery("PRAGMA busy_timeout=10000", null).use { it.moveToFirst() }
                }
                return TransferDatabase(null, database)
            }
        }

        /**
         * The schema version reported by whichever connection is wrapped; export writes it into
         * bootstrap_meta.
         */
        val version: Int
            get() = roomDb?.version ?: checkNotNull(fileDb).version

        /**
         * Attaches at once on Room's connection or before API 28. On a file connection from API
         * 28, it only records the file and alias for transaction().
         */
        fun attach(file: File, alias: String) {
            if (roomDb != null) {
                roomDb.execSQL("ATTACH DATABASE ? AS $alias", arrayOf(file.absolutePath))
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                attachToFileDatabase(file, alias)
            } else {
                check(attachment == null)
                attachment = file to alias
            }
        }

        /**
         * Binds the path as a statement argument; the alias is part of the SQL text itself.
         */
        private fun attachToFileDatabase(file: File, alias: String) {
            checkNotNull(fileDb).compileStatement("ATTACH DATABASE ? AS $alias").use { statement ->
                statement.bindString(1, file.absolutePath)
                statement.execute()
            }
        }

        /**
         * Only Room's connection is detached here; a file connection drops its attachments on
         * close().
         */
        fun detach(alias: String) {
            roomDb?.execSQL("DETACH DATABASE $alias")
        }

        /**
         * Calls the overload without arguments when args is empty.
         */
        fun execSQL(sql: String, args: Array<out Any?> = emptyArray()) {
            if (roomDb != null) {
                if (args.isEmpty()) roomDb.execSQL(sql) else roomDb.execSQL(sql, args)
            } else if (args.isEmpty()) {
                checkNotNull(fileDb).execSQL(sql)
            } else {
                checkNotNull(fileDb).execSQL(sql, args)
            }
        }

        /**
         * The plain connection takes string arguments only, so each one is converted with
         * toString, as Long 7 becomes "7".
         */
        fun query(sql: String, args: Array<out Any?> = emptyArray()): Cursor =
            roomDb?.query(sql, args) ?: checkNotNull(fileDb).rawQuery(sql, args.map { it.toString() }.toTypedArray())

        /**
         * validate runs before begin, after begin, before block and after block; only if every run
         * passes is the transaction marked successful, otherwise endTransaction rolls it back.
         */
        fun transaction(
            token: ShopDataScopeToken,
            validate: () -> Unit,
            protectBinding: Boolean = false,
            nonExclusive: Boolean = false,
            block: () -> Unit,
        ) {
            validate()
            if (roomDb != null) {
                if (nonExclusive) roomDb.beginTransactionNonExclusive() else roomDb.beginTransaction()
            } else {
                if (nonExclusive) checkNotNull(fileDb).beginTransactionNonExclusive() else checkNotNull(fileDb).beginTransaction()
            }
            // Ensures endTransaction runs exactly once: commit's finally ends it, and if
            // withUnchanged throws before calling commit, the outer finally does.
            var transactionEnded = false
            try {
                validate()
                val commit = {
                    try {
                        validate()
                        // The ATTACH deferred by attach() happens here, inside the open
                        // transaction.
                        attachment?.let { (file, alias) -> attachToFileDatabase(file, alias) }
                        block()
                        validate()
                        roomDb?.setTransactionSuccessful() ?: checkNotNull(fileDb).setTransactionSuccessful()
                    } finally {
                        transactionEnded = true
                        roomDb?.endTransaction() ?: checkNotNull(fileDb).endTransaction()
                    }
                }
                // With protectBinding the commit runs inside ShopDataScope.withUnchanged for this
                // token.
                if (protectBinding) ShopDataScope.withUnchanged(token) { commit() } else commit()
            } finally {
                if (!transactionEnded) roomDb?.endTransaction() ?: checkNotNull(fileDb).endTransaction()
            }
        }

        /**
         * Room's connection belongs to CoreDatabaseManager and is left open.
         */
        override fun close() {
            fileDb?.close()
        }
    }

    /**
     * Returns this shop's role-permission cache rows, with key, value and updated_at, from the
     * given schema ("main" or an alias).
     */
    private fun TransferDatabase.permissionRows(
        schema: String,
        token: ShopDataScopeToken,
    ): List<CoreKeyValueEntity> = query(
        "SELECT `key`,value,updated_at FROM $schema.core_key_value WHERE `key` GLOB ?",
        arrayOf("pos.role_permission.${token.shopId}.*"),
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) add(CoreKeyValueEntity(cursor.getString(0), cursor.getString(1), cursor.getLong(2)))
        }
    }

    /**
     * Returns this shop's kitchen states from the given schema, decoded and keyed by their
     * core_key_value key.
     */
    private fun TransferDatabase.kitchenRows(
        schema: String,
        token: ShopDataScopeToken,
    ): Map<String, KdsStateSnapshot> = query(
        "SELECT `key`,value FROM $schema.core_key_value WHERE `key` GLOB ?",
        arrayOf("kds_state:${token.shopId}:*"),
    ).use { cursor ->
        buildMap {
            while (cursor.moveToNext()) put(cursor.getString(0), KdsStateSnapshot.decodeState(cursor.getString(1)))
        }
    }

    /**
     * Returns the order id of a root item in the given schema, or null when that shop has no such
     * item.
     */
    private fun TransferDatabase.orderIdForRoot(
        schema: String,
        shopId: Long,
        rootItemId: Long,
        packageItem: Boolean,
    ): Long? {
        // A package root is looked up in order_package_item, any other root in order_goods_item.
        val table = if (packageItem) "order_package_item" else "order_goods_item"
        return query(
            "SELECT order_id FROM $schema.`$table` WHERE id=? AND dept_id=?",
            arrayOf(rootItemId, shopId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
    }
}
