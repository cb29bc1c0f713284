/*
 * Moves a shop's pending offline business between devices, keyed by an identity of shop id,
 * transaction id and candidate serial number. exportPending snapshots the shop's queued offline
 * mutations and inventory dirty markers, with their current inventory rows, into one JSON body
 * under a per-shop export key. importPending checks such a body and replaces the local queue and
 * markers with it. completeExport then deletes the exported entries and leaves a completion proof.
 * Every handoff step runs through handoff, which revalidates cancellation, shop scope and
 * ownership, and serializes the work with ConfirmedLocalMutation; business and read blocks share a
 * separate execution gate driven by isReserved.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryDirtyOutboxPolicy
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

object MasterBusinessHandoff {
    /**
     * When unset, or when it returns anything but true, the gate and requireAvailable treat the
     * master as not reserved.
     */
    @Volatile var isReserved: (() -> Boolean)? = null
    /**
     * The lambda reads isReserved on every call, so replacing the hook takes effect without
     * rebuilding the gate.
     */
    private val execution = MasterBusinessExecutionGate { isReserved?.invoke() == true }
    /**
     * There is one export slot per shop, so a newer transaction's export pushes the older one out
     * to a recovery key.
     */
    private fun exportKey(shopId: Long) = "master_handoff_export:$shopId"
    /**
     * This key serves as a receipt per shop and transaction, which lets a repeated import of the
     * same snapshot finish without writing anything.
     */
    private fun importKey(identity: MasterBusinessHandoffIdentity) =
        "master_handoff_import:${identity.token.shopId}:${identity.transactionId}"

    /**
     * The trailing colon keeps prefix lookups apart: shop 1 reads
     * "master_handoff_pending_recovery:1:", which does not match keys of shop 12.
     */
    internal fun recoveryPrefix(shopId: Long): String =
        "master_handoff_pending_recovery:$shopId:"

    internal fun recoveryKey(shopId: Long, transactionId: String): String =
        recoveryPrefix(shopId) + transactionId

    suspend fun <T> executeBusiness(block: suspend () -> T): T =
        execution.execute(block)

    suspend fun <T> executeRead(block: suspend () -> T): T =
        execution.read(block)

    internal suspend fun isExecutingBusiness(): Boolean = execution.isExecuting()

    internal suspend fun trackNetworkRequest(
        cancel: () -> Unit,
    ): MasterBusinessExecutionGate.NetworkRequest = execution.trackNetworkRequest(cancel)

    fun requireAvailable() {
        // Throws IllegalStateException("MASTER_SWITCH_IN_PROGRESS") only when the hook exists and
        // returns true.
        check(isReserved?.invoke() != true) { "MASTER_SWITCH_IN_PROGRESS" }
    }

    suspend fun reserve(persist: () -> Unit) {
        // The persist step is wrapped in ConfirmedLocalMutation.serializeReset before the gate
        // receives it, so it runs under that serialization.
        execution.reserve { ConfirmedLocalMutation.serializeReset(persist) }
    }

    /** The export stored for the token's shop, or null when none was made. */
    fun priorExport(database: CoreRoomDatabase, token: ShopDataScopeToken): JSONObject? {
        // The token is checked against the current shop scope before any read. The result is null
        // when the key has no row.
        ShopDataScope.requireUnchanged(token)
        return database.coreKeyValueDao().getByKey(exportKey(token.shopId))?.value?.let(JSON::parseObject)
    }

    /**
     * Whether the shop still holds business that exportPending would hand over: queued offline
     * mutations or inventory dirty markers.
     */
    fun hasPending(database: CoreRoomDatabase, token: ShopDataScopeToken): Boolean {
        ShopDataScope.requireUnchanged(token)
        val shopId = token.shopId
        // Either source alone counts: a single dirty marker with an empty offline queue still
        // returns true.
        return OfflineMutationRequestQueue.entries(database, shopId).isNotEmpty() ||
            database.coreKeyValueDao().getByKeyPrefix(GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopId)).isNotEmpty()
    }

    /** Earlier exports of the shop kept under their recovery keys. */
    fun archived(database: CoreRoomDatabase, token: ShopDataScopeToken): List<String> {
        ShopDataScope.requireUnchanged(token)
        return database.coreKeyValueDao().getByKeyPrefix(recoveryPrefix(token.shopId)).map { it.value }
    }

    /** The fresh export, when there is one, followed by the archived exports. */
    fun archivedSnapshots(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        freshSnapshotBody: String?,
    ): List<String> = listOfNotNull(freshSnapshotBody) + archived(database, token)

    /**
     * Calls with the same identity are idempotent: a stored export that matches is revalidated and
     * returned unchanged. Otherwise a new body is built, and any earlier export is archived under
     * its recovery key.
     */
    suspend fun exportPending(
        database: CoreRoomDatabase,
        identity: MasterBusinessHandoffIdentity,
        validateOwnership: () -> Unit,
    ): String {
        // The log lambda captures body, so a failure logs whatever was being handled, whether the
        // stored export or the newly built one.
        var body = ""
        return handoff(database, identity, validateOwnership, { body }) { db, validate ->
            val dao = db.coreKeyValueDao()
            val existing = dao.getByKey(exportKey(identity.token.shopId))?.value
            if (existing != null) {
                body = existing
                // A stored export whose identity differs falls through. It is rebuilt and later
                // archived.
                if (JSON.parseObject(existing).matches(identity)) {
                    validate()
                    return@handoff existing
                }
            }
            val shopId = identity.token.shopId
            // The body lists every offline-queue entry and dirty marker as a key/value pair under
            // "entries". "inventoryRows" maps each marker key to the current inventory row,
            // serialized as JSON.
            body = JSONObject()
                .fluentPut("shopId", shopId)
                .fluentPut("transactionId", identity.transactionId)
                .fluentPut("candidateSn", identity.candidateSn)
                .fluentPut(
                    "entries",
                    JSONArray().apply {
                        (
                            OfflineMutationRequestQueue.entries(db, shopId) +
                                dao.getByKeyPrefix(
                                    GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopId),
                                )
                            ).forEach { entry ->
                                add(JSONObject().fluentPut("key", entry.key).fluentPut("value", entry.value))
                            }
                    },
                )
                .fluentPut(
                    "inventoryRows",
                    JSONObject().apply {
                        dao.getByKeyPrefix(
                            GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopId),
                        ).forEach {
                            // A marker that fails to parse still goes into entries but gets no
                            // inventory row.
                            val marker = GoodsInventoryDirtyOutboxPolicy.parse(it.key, it.value, shopId)
                                ?: return@forEach
                            put(
                                it.key,
                                db.goodsInventoryDao().getBySpecId(
                                    marker.targetType,
                                    marker.targetId,
                                    marker.specId,
                                    shopId,
                                ).let(JSON::toJSONString),
                            )
                        }
                    },
                )
                .toJSONString()
            // Ownership and scope are checked again after the possibly long build and before
            // anything is written.
            validate()
            ShopDataScope.withUnchanged(identity.token) {
                // Archiving the old export and storing the new one share one transaction, so
                // neither write lands without the other.
                db.runInTransaction {
                    // A previous export for another transaction is kept under a recovery key.
                    if (existing != null) {
                        require(JSON.parseObject(existing).getLongValue("shopId") == shopId)
                        // For example, shop 7's old export for transaction "a" is stored under
                        // "master_handoff_pending_recovery:7:a".
                        val existingTransaction = JSON.parseObject(existing).getString("transactionId")
                        dao.insertOrReplace(
                            CoreKeyValueEntity(recoveryKey(shopId, existingTransaction), existing),
                        )
                    }
                    dao.insertOrReplace(CoreKeyValueEntity(exportKey(shopId), body))
                }
            }
            body
        }
    }

    /**
     * Accepts a body made by exportPending for the same identity and replaces this device's queue
     * and markers with its entries. A second import of the same snapshot does nothing.
     */
    suspend fun importPending(
        database: CoreRoomDatabase,
        raw: String,
        identity: MasterBusinessHandoffIdentity,
        validateOwnership: () -> Unit,
    ) = handoff(database, identity, validateOwnership, { raw }) { db, validate ->
        val shopId = identity.token.shopId
        val snapshot = JSON.parseObject(raw)
        if (!snapshot.matches(identity)) throw IllegalArgumentException("HANDOFF_IDENTITY_CHANGED")
        val receiptKey = importKey(identity)
        // The receipt holds fastjson's re-serialized form, so later imports are compared in that
        // form and not by raw text.
        val receiptValue = snapshot.toJSONString()
        val dao = db.coreKeyValueDao()
        // An existing receipt ends the import after validation when it holds the same snapshot,
        // and throws a conflict when it holds a different one.
        dao.getByKey(receiptKey)?.let { existing ->
            if (existing.value != receiptValue) {
                throw IllegalArgumentException("HANDOFF_IMPORT_IDENTITY_CONFLICT")
            }
            validate()
            return@handoff
        }
        // Every entry is checked before any write. Marker keys must parse. Any other key must be
        // an offline request of this shop, with completed in 0..requests, for example 0 to 3 for
        // three requests, and a journal with at least one guard.
        val entries = snapshot.getJSONArray("entries").map { item ->
            item as JSONObject
            val key = requireNotNull(item.getString("key"))
            val entryValue = requireNotNull(item.getString("value"))
            if (key.startsWith(GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopId))) {
                requireNotNull(GoodsInventoryDirtyOutboxPolicy.parse(key, entryValue, shopId))
            } else {
                val value = JSON.parseObject(entryValue)
                require(key.startsWith("offline_business_request:$shopId:"))
                require(value.getLongValue("shopId") == shopId)
                val total = value.getJSONArray("requests").size
                val completed = value.getIntValue("completed")
                require(completed in 0..total)
                require(ConfirmedLocalMutation.decodeJournal(value).guards.isNotEmpty())
            }
            CoreKeyValueEntity(key, entryValue)
        }
        // Duplicate keys are rejected, since the inserts below would silently keep only the last
        // one.
        require(entries.map(CoreKeyValueEntity::key).distinct().size == entries.size)
        validate()
        ShopDataScope.withUnchanged(identity.token) {
            db.runInTransaction {
                // Every imported inventory marker must still match the local inventory row version.
                entries.filter { it.key.startsWith(GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopId)) }
                    .forEach { entry ->
                        val marker = requireNotNull(
                            GoodsInventoryDirtyOutboxPolicy.parse(entry.key, entry.value, shopId),
                        )
                        val current = db.goodsInventoryDao().getBySpecId(
                            marker.targetType,
                            marker.targetId,
                            marker.specId,
                            shopId,
                        )
                        // A missing local row fails the import. A row version of null counts as 0,
                        // so it matches a marker with version 0.
                        require(current != null && (current.version ?: 0) == marker.version) {
                            "HANDOFF_INVENTORY_SNAPSHOT_CHANGED"
                        }
                    }
                // The import replaces the local data and does not merge with it: this shop's whole
                // offline queue and all its markers are deleted before the imported entries are
                // inserted.
                OfflineMutationRequestQueue.entries(db, shopId).forEach {
                    dao.deleteByKey(it.key)
                }
                dao.getByKeyPrefix(GoodsInventoryDirtyOutboxPolicy.keyPrefix(shopId)).forEach {
                    dao.deleteByKey(it.key)
                }
                entries.forEach(dao::insertOrReplace)
                // A request with no "sequence" field counts as 0. With no request entries, the
                // maximum is 0.
                val maxRequest = entries
                    .filter { it.key.startsWith("offline_business_request:") }
                    .maxOfOrNull { JSON.parseObject(it.value).getLongValue("sequence") } ?: 0L
                val sequenceKey = "offline_business_sequence:$shopId"
                val currentSequence = dao.getByKey(sequenceKey)?.value?.toLong() ?: 0L
                // The counter only rises. Local 5 with an imported max of 9 becomes 9, while local
                // 12 stays 12.
                dao.insertOrReplace(CoreKeyValueEntity(sequenceKey, maxOf(currentSequence, maxRequest).toString()))
                // The receipt is written in the same transaction as the data, so it exists only if
                // the import committed.
                dao.insertOrReplace(CoreKeyValueEntity(receiptKey, receiptValue))
            }
        }
        Unit
    }

    /**
     * Run after the snapshot has been handed over. Repeating it after success passes through the
     * completion proof, and without an export or a matching proof it throws.
     */
    suspend fun completeExport(
        database: CoreRoomDatabase,
        identity: MasterBusinessHandoffIdentity,
        validateOwnership: () -> Unit,
    ) {
        var body = ""
        handoff(database, identity, validateOwnership, { body }) { db, validate ->
            val dao = db.coreKeyValueDao()
            val export = dao.getByKey(exportKey(identity.token.shopId))?.value
            if (export == null) {
                // A missing export with a proof that matches the identity means this export was
                // already completed.
                val proof = dao.getByKey("master_handoff_completed:${identity.token.shopId}")?.value
                if (proof != null && JSON.parseObject(proof).matches(identity)) {
                    validate()
                    return@handoff
                }
                throw IllegalArgumentException("HANDOFF_EXPORT_PROOF_MISSING identity=$identity")
            }
            body = export
            val snapshot = JSON.parseObject(body)
            if (!snapshot.matches(identity)) {
                throw IllegalArgumentException("HANDOFF_IDENTITY_CHANGED")
            }
            val entries = snapshot.getJSONArray("entries").map { item ->
                item as JSONObject
                val key = item.getString("key") ?: throw IllegalArgumentException("Required value was null.")
                // Entries outside this shop's offline-request or marker prefixes abort before
                // anything is deleted.
                require(
                    key.startsWith("offline_business_request:${identity.token.shopId}:") ||
                        key.startsWith(GoodsInventoryDirtyOutboxPolicy.keyPrefix(identity.token.shopId)),
                ) { "HANDOFF_ENTRY_SCOPE_CHANGED" }
                CoreKeyValueEntity(key, item.getString("value") ?: throw IllegalArgumentException("Required value was null."))
            }
            require(entries.map(CoreKeyValueEntity::key).distinct().size == entries.size) {
                "HANDOFF_DUPLICATE_ENTRY"
            }
            validate()
            ShopDataScope.withUnchanged(identity.token) {
                db.runInTransaction {
                    // Every removal is bound to the exact exported value, so newer entries
                    // stored under the same key survive.
                    require(dao.getByKey(exportKey(identity.token.shopId))?.value == body) {
                        "HANDOFF_EXPORT_CHANGED"
                    }
                    entries.forEach { dao.deleteByKeyAndValue(it.key, it.value) }
                    // The proof stores the full body and replaces any earlier proof for the shop.
                    // The export row is removed only if it still holds this body.
                    dao.insertOrReplace(
                        CoreKeyValueEntity(
                            "master_handoff_completed:${identity.token.shopId}",
                            body,
                        ),
                    )
                    dao.deleteByKeyAndValue(exportKey(identity.token.shopId), body)
                }
            }
        }
    }

    /**
     * Returns true when either the pending export or the completion proof matches the identity.
     * The identity string is what gets logged on failure.
     */
    suspend fun hasExportProof(
        database: CoreRoomDatabase,
        identity: MasterBusinessHandoffIdentity,
        validate: () -> Unit,
    ): Boolean = handoff(database, identity, validate, { identity.toString() }) { db, requireCurrent ->
        val dao = db.coreKeyValueDao()
        val proof = listOf(
            dao.getByKey(exportKey(identity.token.shopId))?.value,
            dao.getByKey("master_handoff_completed:${identity.token.shopId}")?.value,
        ).any { it != null && JSON.parseObject(it).matches(identity) }
        requireCurrent()
        proof
    }

    private suspend fun <T> handoff(
        database: CoreRoomDatabase,
        identity: MasterBusinessHandoffIdentity,
        validateOwnership: () -> Unit,
        body: () -> String,
        block: (CoreRoomDatabase, () -> Unit) -> T,
    ): T = withContext(Dispatchers.IO) {
        // validate runs inside runInterruptible, away from the coroutine, so it checks
        // cancellation through this captured context.
        val context = currentCoroutineContext()
        fun validate() {
            context.ensureActive()
            ShopDataScope.requireUnchanged(identity.token)
            validateOwnership()
        }
        try {
            // The first check fails fast before waiting for the lock. The second, inside the lock,
            // catches scope or ownership changes that happened during the wait.
            validate()
            // Cancelling the coroutine interrupts the blocking thread that waits for or holds the
            // serialized section.
            runInterruptible {
                ConfirmedLocalMutation.serializeHandoff {
                    validate()
                    block(database, ::validate)
                }
            }
        } catch (throwable: Exception) {
            CoreLogger.e(
                tag = "MasterBusinessHandoff",
                message = "补报责任交接失败 identity=$identity body=${body()}",
                throwable = throwable,
            )
            throw throwable
        }
    }

    /**
     * All three fields must be equal. A missing transactionId or candidateSn reads as null and
     * matches only a null value in the identity.
     */
    private fun JSONObject.matches(identity: MasterBusinessHandoffIdentity): Boolean =
        getLongValue("shopId") == identity.token.shopId &&
            getString("transactionId") == identity.transactionId &&
            getString("candidateSn") == identity.candidateSn
}
