/*
 * Keeps two per-shift cash amounts, the cash reserve and a modified handover cash figure, as
 * key-value rows scoped by shop and shift. Reads go through an in-memory cache and are checked
 * against the captured shop scope. Writes are sent as shift business commands and applied by
 * executeOnMaster on the master. There each command is deduplicated by a stored receipt, its shift
 * and staff account are checked twice, and a pending marker is written with the new amount.
 * resumePublications later walks those markers, publishes each change and removes a marker only if
 * no newer write replaced it.
 */
package com.selvero.xyxpos.core.data.handover

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueDao
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.util.CoreMoneyFormatter

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ShiftCashStore {
    private const val CASH_RESERVE_KEY_PREFIX = "pos.shift.cash_reserve."
    private const val MODIFIED_CASH_KEY_PREFIX = "pos.shift.modified_handover_cash."
    /**
     * Receipt keys are built from the prefix, shop id, a colon and the command id. Pending marker
     * keys use the shop id, a colon and the shift id, so each shift has at most one marker.
     */
    private const val RECEIPT = "shift_cash_command:v1:"
    private const val PENDING = "shift_cash_publication:v1:"
    /**
     * Caches loaded amounts by shop, normalized shift id and value kind; executeOnMaster and
     * applySnapshot clear it whole after writing.
     */
    private val memoryManager = ShiftCashMemoryManager()
    /**
     * SupervisorJob keeps one failed publication run from cancelling the scope for later runs;
     * failures reach the CoreCoroutineFailures handler.
     */
    private val publicationScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("ShiftCashStore")
    )
    /**
     * Runs publication recovery in publicationScope; failed and exhausted only log, and the
     * pending markers stay in the database for a later resumePublications.
     */
    private val publicationRecovery = CoalescingRecoveryTask(
        scope = publicationScope,
        failed = { CoreLogger.e("ShiftCash", "钱箱发布恢复失败，持久责任保留", it) },
        exhausted = { CoreLogger.w("ShiftCash", "钱箱发布本轮结束，待下次真实恢复继续") }
    )

    /**
     * Missing or unparsable rows read as zero, so callers cannot tell an absent reserve from a
     * zero one.
     */
    fun loadCashReserve(shiftId: String): BigDecimal {
        return loadAmount(
            shiftId = shiftId,
            kind = ShiftCashValueKind.CASH_RESERVE,
            keyPrefix = CASH_RESERVE_KEY_PREFIX
        ) ?: BigDecimal.ZERO
    }

    /**
     * The new reserve is stored on the master, which rejects a negative amount.
     */
    suspend fun saveCashReserve(shiftId: String, amount: BigDecimal) {
        change("CASH_RESERVE", shiftId, amount)
    }

    /**
     * Returns true only when no reserve row existed for the shift; an existing row, whatever its
     * value, is left untouched and yields false.
     */
    suspend fun initializeCashReserveIfAbsent(shiftId: String, amount: BigDecimal): Boolean {
        val reply = change("CASH_INITIALIZE", shiftId, amount)
        return reply.getBoolean("inserted")
    }

    /**
     * Runs inside the executeOnMaster transaction block. The amount is clamped to zero or more
     * before formatting.
     */
    private fun initializeOnMaster(
        dao: CoreKeyValueDao,
        shopId: Long,
        shiftId: String,
        amount: BigDecimal
    ): Boolean {
        val key = buildKey(CASH_RESERVE_KEY_PREFIX, shopId, normalizeShiftId(shiftId))
        val targetValue = CoreMoneyFormatter.formatNumber(amount.coerceAtLeast(BigDecimal.ZERO))
        if (dao.getByKey(key) != null) {
            return false
        }
        dao.insertOrReplace(CoreKeyValueEntity(key = key, value = targetValue))
        return true
    }

    /**
     * Returns null when no modified amount was saved or the row does not parse, unlike
     * loadCashReserve.
     */
    fun loadModifiedHandoverCash(shiftId: String): BigDecimal? {
        return loadAmount(
            shiftId = shiftId,
            kind = ShiftCashValueKind.MODIFIED_HANDOVER_CASH,
            keyPrefix = MODIFIED_CASH_KEY_PREFIX
        )
    }

    suspend fun saveModifiedHandoverCash(shiftId: String, amount: BigDecimal) {
        change("CASH_MODIFIED", shiftId, amount)
    }

    /**
     * Each call sends a new random commandId, so a retried call is a separate command; only
     * redelivery of the same command hits the receipt. The shop token is captured before sending
     * and reused when applying the reply. toPlainString keeps exponent notation out of the amount,
     * e.g. 1E+3 is sent as "1000".
     */
    private suspend fun change(
        operation: String,
        shiftId: String,
        amount: BigDecimal
    ): JSONObject {
        val targetToken = ShopDataScope.captureToken()
        val operator = PosStaffSession.ensureCurrentStaff()
        val reply = ShiftBusinessCommands.send(
            JSONObject()
                .put("operation", operation)
                .put("shiftId", shiftId)
                .put("staffId", operator.id)
                .put("amount", amount.toPlainString())
                .put("commandId", UUID.randomUUID().toString()),
            targetToken
        )
        val result = reply.body
        // The reply must echo the requested shift before it is applied locally.
        require(result.getString("shiftId") == shiftId)
        ShiftBusinessCommands.applyConfirmedReply(reply, targetToken, shiftId, operator.id)
        return result
    }

    /**
     * Handles change commands on the master. ensureCurrent checks cancellation, the command origin
     * and the master role; it runs before any work, again on a receipt hit, and is handed to the
     * transaction. Checks that fail before the transaction throw before anything is written.
     */
    @Throws(JSONException::class)
    internal suspend fun executeOnMaster(
        input: JSONObject,
        token: ShopDataScopeToken,
        sourceSn: String,
        validateOrigin: () -> Unit = ShiftBusinessCommands.captureOrigin(token)
    ): JSONObject {
        val operationContext = currentCoroutineContext()
        fun ensureCurrent() {
            operationContext.ensureActive()
            validateOrigin()
            ShiftBusinessCommands.requireMaster(token)
        }
        ensureCurrent()
        val shiftId = input.getString("shiftId")
        val database = CoreDatabaseManager.getDatabase()
        val dao = database.coreKeyValueDao()
        val commandId = input.getString("commandId").also { require(it.isNotBlank()) }
        val receiptKey = "$RECEIPT${token.shopId}:$commandId"
        // The fingerprint ties the command id to sourceSn, shift, staff, operation and amount
        // text. For example, the same commandId resent with "10.00" instead of "10" no longer
        // matches and fails with SHIFT_CASH_IDENTITY_CONFLICT.
        val fingerprint = JSONArray()
            .put(sourceSn)
            .put(shiftId)
            .put(input.getLong("staffId"))
            .put(input.getString("operation"))
            .put(input.getString("amount"))
            .toString()
        // A stored receipt makes a repeated command return its first result.
        val receipt = dao.getByKey(receiptKey)
        if (receipt != null) {
            val stored = JSONObject(receipt.value)
            require(stored.getString("fingerprint") == fingerprint) {
                "SHIFT_CASH_IDENTITY_CONFLICT"
            }
            // The receipt is checked before the shift, so a duplicate still gets its first result
            // after the shift was handed over. Recovery is requested in case the first run's
            // marker is still unpublished.
            ensureCurrent()
            requestPublicationRecovery(token)
            return stored.getJSONObject("result")
        }
        // Unlike the checks inside the transaction, this pre-check also requires the shift to
        // belong to the token's shop.
        val snapshot = requireNotNull(PosShiftSession.loadShiftById(database, token, shiftId))
        require(
            snapshot.shopId == token.shopId &&
                snapshot.staffId == input.getLong("staffId") &&
                !snapshot.handedOver
        )
        val account = requireNotNull(database.employeeUserDao().getById(snapshot.staffId, token.shopId))
        require(account.isAvailable())
        val operation = input.getString("operation")
        // A malformed amount throws from the BigDecimal constructor; zero is allowed.
        val amount = BigDecimal(input.getString("amount")).also { require(it >= BigDecimal.ZERO) }
        val result = ShopScopedDatabaseTransaction.run(database, token, ::ensureCurrent) {
            // Checks are repeated inside the transaction against the locked state.
            val locked = requireNotNull(PosShiftSession.loadShiftById(database, token, shiftId))
            require(locked.staffId == input.getLong("staffId") && !locked.handedOver)
            val lockedAccount = requireNotNull(
                database.employeeUserDao()
                    .getById(locked.staffId, token.shopId)
            )
            require(lockedAccount.isAvailable())
            // inserted is true only for a CASH_INITIALIZE that created the row; the other
            // operations overwrite the value and report false.
            val inserted = when (operation) {
                "CASH_RESERVE" -> {
                    saveAmount(dao, token.shopId, shiftId, CASH_RESERVE_KEY_PREFIX, amount)
                    false
                }
                "CASH_INITIALIZE" -> initializeOnMaster(dao, token.shopId, shiftId, amount)
                "CASH_MODIFIED" -> {
                    saveAmount(
                        dao,
                        token.shopId,
                        shiftId,
                        MODIFIED_CASH_KEY_PREFIX,
                        amount
                    )
                    false
                }
                else -> error("SHIFT_CASH_OPERATION_INVALID")
            }
            val response = JSONObject()
                .put("shopId", token.shopId)
                .put("shiftId", shiftId)
                .put("inserted", inserted)
            // The receipt, the amount and the marker are written in the same transaction block, so
            // a replay of this commandId gets back this response. The marker takes a fresh UUID on
            // every write, so clearing a publication for an older value cannot remove it.
            dao.insertOrReplace(
                CoreKeyValueEntity(
                    receiptKey,
                    JSONObject()
                        .put("fingerprint", fingerprint)
                        .put("result", response)
                        .toString()
                )
            )
            // Marks the shift as having an unpublished cash change.
            dao.insertOrReplace(
                CoreKeyValueEntity("$PENDING${token.shopId}:$shiftId", UUID.randomUUID().toString())
            )
            response
        }
        // The cache is cleared after the transaction so later loadAmount calls read the new row.
        clearMemoryCache()
        requestPublicationRecovery(token)
        return result
    }

    /**
     * Hands resumePublications for the token's shop to the recovery task on publicationScope.
     */
    private fun requestPublicationRecovery(token: ShopDataScopeToken) {
        publicationRecovery.request(token) {
            resumePublications(token)
        }
    }

    /**
     * The shop binding is checked before and after the database read inside the loader, and
     * requireUnchanged also runs after cache hits, so a shop switch during a read throws. Example
     * key: the reserve prefix, shop 12 and shift " A7 " give pos.shift.cash_reserve.12.A7.
     */
    private fun loadAmount(
        shiftId: String,
        kind: ShiftCashValueKind,
        keyPrefix: String
    ): BigDecimal? {
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        val normalizedShiftId = normalizeShiftId(shiftId)
        return memoryManager.getOrLoad(
            shopId = shopId,
            shiftId = normalizedShiftId,
            kind = kind,
            loader = {
                ShopDataScope.requirePublishedBinding(token)
                val loaded = CoreDatabaseManager.getDatabase()
                    .coreKeyValueDao()
                    .getByKey(buildKey(keyPrefix, shopId, normalizedShiftId))
                    ?.value
                    ?.toBigDecimalOrNull()
                ShopDataScope.requirePublishedBinding(token)
                loaded
            }
        ).also {
            ShopDataScope.requireUnchanged(token)
        }
    }

    /**
     * Overwrites the row unconditionally, clamping negatives to zero and formatting with
     * CoreMoneyFormatter.
     */
    private fun saveAmount(
        dao: CoreKeyValueDao,
        shopId: Long,
        shiftId: String,
        keyPrefix: String,
        amount: BigDecimal
    ) {
        dao.insertOrReplace(
            CoreKeyValueEntity(
                key = buildKey(keyPrefix, shopId, normalizeShiftId(shiftId)),
                value = CoreMoneyFormatter.formatNumber(amount.coerceAtLeast(BigDecimal.ZERO))
            )
        )
    }

    /**
     * Exports both raw stored strings for a shift, with null where a row is missing; shiftId goes
     * into the key as passed.
     */
    fun snapshot(database: CoreRoomDatabase, shiftId: String, shopId: Long): com.alibaba.fastjson.JSONObject {
        val dao = database.coreKeyValueDao()
        return com.alibaba.fastjson.JSONObject().apply {
            put("reserve", dao.getByKey(buildKey(CASH_RESERVE_KEY_PREFIX, shopId, shiftId))?.value)
            put("modified", dao.getByKey(buildKey(MODIFIED_CASH_KEY_PREFIX, shopId, shiftId))?.value)
        }
    }

    /**
     * Imports an object shaped like snapshot's output. A null field deletes that row; any other
     * value must parse to a non-negative number and is stored as the same string, otherwise it
     * throws.
     */
    internal fun applySnapshot(
        database: CoreRoomDatabase,
        shiftId: String,
        shopId: Long,
        snapshot: com.alibaba.fastjson.JSONObject
    ) {
        val dao = database.coreKeyValueDao()
        listOf(
            "reserve" to CASH_RESERVE_KEY_PREFIX,
            "modified" to MODIFIED_CASH_KEY_PREFIX
        ).forEach { (field, prefix) ->
            val key = buildKey(prefix, shopId, shiftId)
            val value = snapshot.getString(field)
            if (value == null) {
                dao.deleteByKey(key)
            } else {
                require(BigDecimal(value) >= BigDecimal.ZERO)
                dao.insertOrReplace(CoreKeyValueEntity(key, value))
            }
        }
        // Clears the cache so reads see the imported values.
        clearMemoryCache()
    }

    /**
     * Publishes one shift's pending cash change and returns quietly when the marker is already
     * gone. The master role is checked once here, while the ensureCurrent given to the transaction
     * rechecks cancellation and origin.
     */
    private suspend fun publishPending(
        shiftId: String,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ) {
        val operationContext = currentCoroutineContext()
        fun ensureCurrent() {
            operationContext.ensureActive()
            validateOrigin()
        }
        ensureCurrent()
        ShiftBusinessCommands.requireMaster(token)
        val database = CoreDatabaseManager.getDatabase()
        val dao = database.coreKeyValueDao()
        val key = "$PENDING${token.shopId}:$shiftId"
        val pending = dao.getByKey(key) ?: return
        // The marker's UUID is passed with the publication, so a retry of the same unchanged
        // change sends the same UUID.
        val snapshot = requireNotNull(PosShiftSession.loadShiftById(shiftId))
        PosShiftSession.publishCashChanged(snapshot, pending.value, token)
        // Only removes the marker if no newer change replaced it meanwhile.
        clearPublishedPending(database, key, pending.value, token, ::ensureCurrent)
    }

    /**
     * deleteByKeyAndValue removes the marker only while it still holds value. A newer write has
     * stored a different UUID, so its marker survives for the next run.
     */
    private fun clearPublishedPending(
        database: CoreRoomDatabase,
        key: String,
        value: String,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit
    ) {
        ShopScopedDatabaseTransaction.run(database, token, validateOrigin) {
            database.coreKeyValueDao().deleteByKeyAndValue(key, value)
        }
    }

    /**
     * Does nothing unless local order mutation authority holds for the token. Otherwise it runs on
     * Dispatchers.IO and stops on cancellation or on a failed origin or master check.
     */
    suspend fun resumePublications(
        token: ShopDataScopeToken = ShopDataScope.captureToken()
    ) {
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) !=
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) return
        val operationContext = currentCoroutineContext()
        val validateOrigin = ShiftBusinessCommands.captureOrigin(token)
        fun ensureCurrent() {
            operationContext.ensureActive()
            validateOrigin()
            ShiftBusinessCommands.requireMaster(token)
        }
        withContext(Dispatchers.IO) {
            ensureCurrent()
            val prefix = "$PENDING${token.shopId}:"
            val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
            // Pages of 64 are fetched after the last key of the previous page, starting from an
            // empty key; an empty page ends the walk.
            var afterKey = ""
            // Walks all pending markers of the shop page by page.
            while (true) {
                ensureCurrent()
                val page = dao.getByKeyPrefixPage(prefix, afterKey, 64)
                ensureCurrent()
                if (page.isEmpty()) {
                    break
                }
                // One shift's failure is logged and the walk continues with the next marker, which
                // leaves the failed marker in place for a later run.
                page.forEach { pending ->
                    try {
                        publishPending(pending.key.removePrefix(prefix), token, ::ensureCurrent)
                    } catch (ex: CancellationException) {
                        throw ex
                    } catch (ex: Exception) {
                        CoreLogger.e("ShiftCash", "恢复钱箱发布失败 pending=$pending", ex)
                    }
                }
                afterKey = page.last().key
            }
        }
    }

    /**
     * Drops every cached amount for all shops and shifts.
     */
    fun clearMemoryCache() {
        memoryManager.clear()
    }

    /**
     * Joins prefix, shop id, a dot and the shift id, e.g. pos.shift.modified_handover_cash.12.A7.
     */
    private fun buildKey(keyPrefix: String, shopId: Long, shiftId: String): String {
        return "$keyPrefix$shopId.$shiftId"
    }

    /**
     * Trims the id and maps a blank one to "unknown", so all blank ids share one row per shop and
     * kind.
     */
    private fun normalizeShiftId(shiftId: String): String {
        val normalized = shiftId.trim()
        return normalized.ifBlank { "unknown" }
    }
}
