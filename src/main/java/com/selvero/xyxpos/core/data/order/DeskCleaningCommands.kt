/*
 * Builds, submits, captures and applies desk-cleaning commands against the shop-scoped Room
 * database. clean and forceReset both lead into submitCleaning, which builds a command on the IO
 * dispatcher and hands it to the registered submit bridge. prepareReceipt stages a receipt row
 * holding the encoded command. captureResult reads that receipt, the desk and its records into a
 * versioned snapshot under local authority. applyResult checks such a snapshot, applies its desk
 * status mutations and stores the receipt once. submit must be assigned before any cleaning call.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.core.data.desk.DeskViewPublicationStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.SyncFailureIsolation
import com.selvero.xyxpos.core.util.DeskInfoUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object DeskCleaningCommands {

    /**
     * Prefix of receipt keys; receiptKey appends shopId, sourceSn and commandId, separated by
     * colons.
     */
    const val RECEIPTS = "desk_clean_receipt:"
    /**
     * Bridge that delivers a built command; while it is null, submitCleaning throws an
     * IllegalStateException.
     */
    var submit: (suspend (
        CoreRoomDatabase,
        DeskCleaningCommand,
        ShopDataScopeToken
    ) -> Unit)? = null

    /**
     * Example: shopId 5, sourceSn A and commandId c1 give desk_clean_receipt:5:A:c1, so the same
     * command always maps to the same key.
     */
    fun receiptKey(command: DeskCleaningCommand): String =
        "$RECEIPTS${command.shopId}:${command.sourceSn}:${command.commandId}"

    /**
     * Normal cleaning: automatic is passed on as allowSettledOrderRepair. The origin check is
     * captured when the call starts, unless the caller supplies one.
     */
    suspend fun clean(
        db: CoreRoomDatabase,
        deskId: Long,
        expectedRecordId: Long?,
        automatic: Boolean,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit = OrderSyncBridge.captureMutationOrigin(token)
    ) {
        submitCleaning(
            db = db,
            deskId = deskId,
            automatic = automatic,
            token = token,
            forceReset = false,
            expectedRecordId = expectedRecordId,
            validateOrigin = validateOrigin
        )
    }

    /**
     * Same path as clean, but with forceReset set and no settled-order repair; the origin check is
     * always captured at call time.
     */
    suspend fun forceReset(
        db: CoreRoomDatabase,
        deskId: Long,
        expectedRecordId: Long?,
        token: ShopDataScopeToken
    ) {
        submitCleaning(
            db = db,
            deskId = deskId,
            automatic = false,
            token = token,
            forceReset = true,
            expectedRecordId = expectedRecordId,
            validateOrigin = OrderSyncBridge.captureMutationOrigin(token)
        )
    }

    private suspend fun submitCleaning(
        db: CoreRoomDatabase,
        deskId: Long,
        automatic: Boolean,
        token: ShopDataScopeToken,
        forceReset: Boolean,
        expectedRecordId: Long?,
        validateOrigin: () -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        // Keeps the IO coroutine's context, so the local validator can still check cancellation
        // when the command builder calls it.
        val execution = coroutineContext

        // Rejects work once the coroutine, the mutation origin or the shop scope is no longer current.
        fun validateExecution() {
            execution.ensureActive()
            validateOrigin()
            ShopDataScope.requireUnchanged(token)
        }

        val command = DeskInfoUtil.buildDeskCleaningCommandInScope(
            db = db,
            deskId = deskId,
            allowSettledOrderRepair = automatic,
            forceReset = forceReset,
            expectedRecordId = expectedRecordId,
            token = token,
            validateExecution = ::validateExecution
        )
        // Throws if no bridge is registered; otherwise the bridge gets the database, the built
        // command and the same token.
        checkNotNull(submit) { "桌台清台命令桥接项未注册" }(db, command, token)
    }

    /**
     * Adds the receipt row to the prepared rows, so it is written together with the rest of the
     * mutation. Its value is the encoded command, which captureResult and applyResult later
     * compare as strings.
     */
    internal fun prepareReceipt(
        command: DeskCleaningCommand,
        rows: PreparedMutationRows
    ) {
        PreparedOrderRows.put(
            rows = rows,
            value = CoreKeyValueEntity(receiptKey(command), command.encode().toString())
        )
    }

    fun captureResult(
        db: CoreRoomDatabase,
        command: DeskCleaningCommand,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ): JSONObject {
        // Adds to the caller's validation a check that the token's binding is still published; it
        // runs before, during and after the snapshot.
        fun validate() {
            validateExecution()
            ShopDataScope.requirePublishedBinding(token)
        }

        validate()
        command.requireValid()
        require(command.shopId == token.shopId)
        // A result is only captured when the token resolves to local mutation authority.
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                OrderMutationAuthorityMode.LOCAL_AUTHORITY
        )
        val authority = requireNotNull(
            OrderSyncBridge.resolveTableStatusSnapshotAuthority(token)
        )
        val result = TableStatusSnapshotVersions.capture(
            database = db,
            token = token,
            authority = authority,
            validateExecution = ::validate
        ) { sequence ->
            validate()
            val encoded = command.encode()
            // The receipt must already exist and match the encoded command exactly, so a result is
            // only produced for a command whose receipt was stored.
            val currentReceipt = requireNotNull(
                db.coreKeyValueDao().getByKey(receiptKey(command))
            )
            require(currentReceipt.value == encoded.toString())
            val desk = requireNotNull(
                db.deskInfoDao().getById(command.deskId, token.shopId)
            )
            // Both the expected record and the currently active record are included; distinctBy
            // drops one when both have the same id.
            val recordsById = command.expectedRecordId?.let {
                db.deskRecordDao().getById(it, token.shopId)
            }
            val activeRecord = db.deskRecordDao().getActiveByDeskId(
                command.deskId,
                token.shopId
            )
            val records = listOfNotNull(recordsById, activeRecord)
                .distinctBy(DeskRecordEntity::id)
            // Tags the snapshot with the authority and the sequence that capture hands in;
            // applyResult reads it back through TableStatusSnapshotVersion.parse.
            val version = TableStatusSnapshotVersion(authority, sequence)
            version.writeTo(
                JSONObject()
                    .put("command", encoded)
                    .put("useStatus", desk.useStatus)
                    .put("records", JSONArray(JSON.toJSONString(records)))
                    .put(
                        "facts",
                        DeskCommandResultFacts.currentReceipt(
                            recordIds = records.map { requireNotNull(it.id) },
                            shopId = token.shopId,
                            command = encoded,
                            receipt = currentReceipt
                        )
                    )
            )
        }
        // Validates again after capture, so a scope change during the snapshot throws instead of
        // returning the result.
        validate()
        return result
    }

    /**
     * Applies a body from captureResult. The echoed command must equal this command and belong to
     * the token's shop, and every record must match that shop and desk.
     */
    fun applyResult(
        db: CoreRoomDatabase,
        command: DeskCleaningCommand,
        body: JSONObject,
        token: ShopDataScopeToken,
        validateExecution: () -> Unit
    ) {
        validateExecution()
        ShopDataScope.requireUnchanged(token)
        require(
            DeskCleaningCommand.decode(body.getJSONObject("command")) == command &&
                command.shopId == token.shopId
        )
        val records = JSON.parseArray(body.getJSONArray("records").toString()).map {
            requireNotNull(DeskInfoUtil.parseDeskRecordPayload(it))
        }
        records.forEach {
            require(
                it.deptId == token.shopId &&
                    it.deskId == command.deskId
            )
        }
        val key = receiptKey(command)
        val receipt = command.encode().toString()
        // A stored receipt must match the command, but a missing one is allowed; the transaction
        // below inserts it.
        db.coreKeyValueDao().getByKey(key)?.value?.let {
            require(it == receipt)
        }
        try {
            // Applies each record with an empty extra map and sets the desk to the status given in
            // the body; the progress callback ignores its argument.
            val result = DeskInfoUtil.applyRemoteDeskStatusMutationsBlocking(
                db,
                records.map {
                    DeskInfoUtil.RemoteDeskStatusMutation(it, emptyMap())
                },
                mapOf(
                    command.deskId to DeskStatusEnum.fromValue(
                        body.getString("useStatus")
                    )
                ),
                token,
                { _: Int -> },
                validateExecution,
                TableStatusSnapshotVersion.parse(body)
            )
            // Any failure in the batch throws here, before the receipt is written, so a partial
            // apply stores no receipt.
            SyncFailureIsolation.requireComplete(result.failures)
            // The receipt is stored once; a different command under the same key is rejected.
            ShopScopedDatabaseTransaction.run(db, token, validateExecution) {
                val current = db.coreKeyValueDao().getByKey(key)
                require(current == null || current.value == receipt) { "清台命令身份冲突" }
                if (current == null) {
                    db.coreKeyValueDao().insertOrReplace(
                        CoreKeyValueEntity(key, receipt)
                    )
                }
            }
        } finally {
            // Requests a desk view publication whether the apply succeeded or threw.
            DeskViewPublicationStore.request(db, token)
        }
    }
}
