/*
 * Links online member-recharge payments to the local recharge ledger on the shop's master device.
 * create runs one request at a time per shop and command id. A repeated command whose fingerprint
 * matches gets back its stored payment result; a new command is validated and then runs the
 * supplied payment call. recordCreated saves the receipt and one JSON snapshot under both a
 * payment key and a command key. commitPaid turns a saved, paid receipt into a recharge record;
 * the other confirmation and resume entry points go through it. Every entry point re-checks that
 * the shop scope is unchanged and that this device is still the local order authority.
 */
package com.selvero.xyxpos.core.data.payment

import android.database.SQLException
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.db.ShopScopedDatabaseTransaction
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.member.MemberRechargePublicationStore
import com.selvero.xyxpos.core.data.member.MemberRechargeRecordEntity
import com.selvero.xyxpos.core.data.member.MemberRechargeSyncPayload
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.core.util.KeyedSuspendOperationGate
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Master 端会员充值：保存在线支付结果，确认到账后在同一个 Room 事务中写入正式充值流水。
 * 所有操作都要求本机仍是订单的本地权威（Master）。
 */
internal object MasterMemberRechargeStore {

    /**
     * Full key is prefix, shop id, colon, payment id; shop 7 and payment 42 give
     * "master_recharge_payment:v1:7:42", so a prefix scan per shop works.
     */
    private const val PAYMENT = "master_recharge_payment:v1:"
    private const val COMMAND = "master_recharge_command:v1:"
    /**
     * Keyed by (shopId, commandId), so concurrent create calls for the same command in one shop
     * wait for each other before looking for a stored record.
     */
    private val creationGate = KeyedSuspendOperationGate<Pair<Long, String>>()

    suspend fun create(
        input: JSONObject,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
        execute: suspend () -> JSONObject,
    ): JSONObject {
        requireMaster(token)
        val commandId = input.getString("rechargeCommandId")
        require(commandId.isNotBlank())
        return creationGate.runExclusive(token.shopId to commandId) {
            // Checked again inside the gate because authority may have changed while this call
            // waited.
            requireMaster(token)
            database.coreKeyValueDao().getByKey(commandKey(token, commandId))?.let { record ->
                val stored = JSONObject(record.value)
                // The same command id with different request fields fails with
                // IllegalArgumentException instead of returning another request's payment.
                require(stored.getString("request") == fingerprint(input)) {
                    "RECHARGE_COMMAND_IDENTITY_CONFLICT"
                }
                // A replayed command returns its stored payment without calling execute again.
                return@runExclusive stored.getJSONObject("payment")
            }
            // 只拦截非正的会员 ID/金额，以及缺失或不可用的员工。
            require(
                input.getLong("vipMemId") > 0L &&
                    BigDecimal(input.getString("amount")) > BigDecimal.ZERO
            )
            // Only POS requests look up staff; other sources never read staffId here.
            if (input.getString("source") == "POS") {
                val staff = requireNotNull(
                    database.employeeUserDao()
                        .getById(input.getLong("staffId"), token.shopId)
                ) { "RECHARGE_STAFF_MISSING" }
                require(staff.isAvailable()) { "RECHARGE_STAFF_UNAVAILABLE" }
            }
            // Its JSON is returned as the create result while the gate is still held.
            execute()
        }
    }

    fun recordCreated(
        payment: RemotePaymentResult,
        channel: OrderPaymentChannelSnapshot,
        input: JSONObject,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ) {
        requireMaster(token)
        // The payment must have a positive id, belong to the token's shop and input member, and
        // not be a preShow result before anything is stored.
        val paymentId = requireNotNull(payment.id)
        require(paymentId > 0 && payment.shopId == token.shopId &&
            payment.vipMemId == input.getLong("vipMemId") && !payment.preShow)
        // Receipt and both snapshot rows commit or roll back together; validateOrigin re-checks
        // master status for the transaction.
        ShopScopedDatabaseTransaction.run(database, token, validateOrigin = { requireMaster(token) }) {
            // Stored here so that commitPaid can later read it back through requireReceipt.
            MasterPaymentReceiptStore.record(payment, channel, token, database)
            // One snapshot holds the caller input, its fingerprint and the encoded payment, and it
            // is written under both keys.
            val stored = JSONObject()
                .put("input", input)
                .put("request", fingerprint(input))
                .put("payment", PaymentBackendCommands.encodeResult(payment))
            // The payment key lets commitPaid and resumeConfirmed find the original input by
            // payment id.
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    key = paymentKey(token, paymentId),
                    value = stored.toString()
                )
            )
            // The command key is what create reads to replay a repeated command.
            database.coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    key = commandKey(token, input.getString("rechargeCommandId")),
                    value = stored.toString()
                )
            )
        }
        // Scheduling runs only after the transaction block has returned, and only when the payment
        // is already PAID.
        if (payment.payStatus == PayStatus.PAID) {
            MemberRechargeLocalRepository.scheduleConfirmedRecharge(database, paymentId, token)
        }
    }

    fun completeVerifiedPayment(
        paymentId: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ) {
        requireMaster(token)
        // An SQLException from the commit is logged and swallowed; any other error propagates to
        // the caller.
        runCatching { commitPaid(paymentId, token, database) }
            .onFailure { error ->
                if (error !is SQLException) {
                    throw error
                }
                val operationError: SQLException = error
                // 到账已确认；本地持久化失败只记录诊断，留待恢复路径处理。
                diagnosticOrNull("recharge_confirmed_sql") { CoreLogger.e(
                    "mMember",
                    "充值已到账，正式流水待恢复 paymentId=" +
                        paymentId +
                        " token=" +
                        token,
                    operationError
                ) }
            }
    }

    /**
     * Returns without effect when no payment snapshot exists for this id.
     */
    fun commitPaid(
        paymentId: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ) {
        requireMaster(token)
        // 失败诊断中记录已读取到的上下文和支付凭据。
        var diagnosticContext: CoreKeyValueEntity? = null
        var diagnosticReceipt: JSONObject? = null
        try {
            val context = database.coreKeyValueDao().getByKey(paymentKey(token, paymentId))
                ?: return
            diagnosticContext = context
            ShopScopedDatabaseTransaction.run(
                database,
                token,
                validateOrigin = { requireMaster(token) }
            ) {
                // Member, amount and staff come from the stored snapshot, not from the caller.
                val input = JSONObject(context.value).getJSONObject("input")
                // 到账只依据已保存的支付凭据确认。
                val receiptRecord = MasterPaymentReceiptStore.requireReceipt(paymentId, token, database)
                diagnosticReceipt = receiptRecord
                val payment = PaymentBackendCommands.decodeResult(receiptRecord.getJSONObject("payment"))
                val verifiedStatus = receiptRecord.optString("verifiedStatus")
                // Either the stored pay status or the receipt's verifiedStatus must be PAID;
                // otherwise require throws IllegalArgumentException, which the SQL catch below
                // does not handle.
                require(payment.payStatus == PayStatus.PAID ||
                    verifiedStatus == "PAID"
                ) { "RECHARGE_NOT_CONFIRMED_BY_MASTER" }
                // The existence check makes a repeated call for the same payment skip the insert,
                // while it still reaches the scheduling step.
                if (database.memberRechargeRecordDao().getById(
                        paymentId,
                        token.shopId
                    ) == null
                ) {
                    MemberRechargePublicationStore.commit(
                        database = database,
                        record = MemberRechargeRecordEntity(
                            id = paymentId,
                            deptId = token.shopId,
                            memberId = input.getLong("vipMemId"),
                            staffId = if (input.isNull("staffId")) null
                                else input.getLong("staffId"),
                            staffName = if (input.isNull("createBy")) null
                                else input.getString("createBy"),
                            amount = BigDecimal(input.getString("amount")),
                            payTypeCode = receiptRecord.getString("typeCode"),
                            payTypeName = receiptRecord.getString("label"),
                            paymentMethodId = receiptRecord.getLong("methodId"),
                            payChannelId = if (receiptRecord.isNull("channelId")) null
                                else receiptRecord.getLong("channelId"),
                            payNo = payment.payNo,
                            createTime = CoreTimeManager
                                .utcDateTimeToStorage(payment.payTime)
                                ?: CoreTimeManager.currentStorageDateTime()
                        ),
                        token = token
                    )
                }
            }
            // Runs after every successful pass, including when the record already existed.
            MemberRechargeLocalRepository.scheduleCommittedRecharge(
                database,
                paymentId,
                token
            )
        } catch (error: SQLException) {
            val capturedContext = diagnosticContext
            val capturedReceipt = diagnosticReceipt
            // Logs the payment id, token, whether the context and receipt were read, and their
            // contents.
            diagnosticOrNull("recharge_commit_sql") {
                val message = "充值流水提交失败 paymentId=" +
                    paymentId +
                    " token=" +
                    token +
                    " contextRead=" +
                    (capturedContext != null) +
                    " receiptRead=" +
                    (capturedReceipt != null) +
                    " context=" +
                    capturedContext?.value +
                    " receipt=" +
                    capturedReceipt
                // The forced network log carries the full stack trace; the error log below repeats
                // the message with the exception.
                CoreLogger.network(
                    "mMember",
                    message + "\n" + error.stackTraceToString(),
                    force = true
                )
                CoreLogger.e("mMember", message, error)
            }
            // Rethrown so each caller decides whether an SQL failure is fatal.
            throw error
        }
    }

    fun confirmedRecord(
        paymentId: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): String {
        commitPaid(paymentId, token, database)
        // If commitPaid returned early because there is no snapshot, no record exists and this
        // throws the not-confirmed error.
        return database.memberRechargeRecordDao().getById(paymentId, token.shopId)
            ?.let { MemberRechargeSyncPayload.fromEntity(it).encode() }
            ?: throw IllegalArgumentException("RECHARGE_NOT_CONFIRMED_BY_MASTER")
    }

    fun confirmedResult(
        paymentId: Long,
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ): JSONObject {
        requireMaster(token)
        // A missing payment snapshot throws IllegalArgumentException before the receipt is read.
        requireNotNull(database.coreKeyValueDao().getByKey(paymentKey(token, paymentId)))
        val receipt = MasterPaymentReceiptStore.requireReceipt(paymentId, token, database)
        val payment = PaymentBackendCommands.decodeResult(receipt.getJSONObject("payment"))
        require(payment.payStatus == PayStatus.PAID ||
            receipt.optString("verifiedStatus") == "PAID"
        ) { "RECHARGE_NOT_CONFIRMED_BY_MASTER" }
        // An SQL failure here leaves record null; any other error, including a not-confirmed
        // result, propagates.
        val record = runCatching { confirmedRecord(paymentId, token, database) }
            .getOrElse { error ->
                if (error !is SQLException) throw error
                // 到账已确认；正式流水写入失败时只记录日志，由后台恢复补写。
                CoreLogger.e("mMember", 
                    "充值到账凭据已保存，正式流水待恢复 paymentId=" +
                        paymentId +
                        " receipt=" +
                        receipt,
                    error
                )
                null
            }
        // org.json put with a null value removes the key, so on SQL failure the result holds only
        // paymentConfirmed true.
        return JSONObject()
            .put("paymentConfirmed", true)
            .put("record", record)
    }

    fun resumeConfirmed(
        token: ShopDataScopeToken,
        database: CoreRoomDatabase = CoreDatabaseManager.database,
    ) {
        requireMaster(token)
        val dao = database.coreKeyValueDao()
        // Starts empty and then holds the last key of the previous page, so each page of up to 128
        // rows continues after it.
        var cursor = ""
        while (true) {
            // Authority is checked before and after each page read, so losing master status ends
            // the loop with an exception.
            requireMaster(token)
            val page = dao.getByKeyPrefixPage(
                "$PAYMENT${token.shopId}:",
                cursor,
                128
            )
            requireMaster(token)
            if (page.isEmpty()) return
            page.forEach { stored ->
                runCatching {
                    val result = PaymentBackendCommands.decodeResult(
                        JSONObject(stored.value).getJSONObject("payment")
                    )
                    val paymentId = requireNotNull(result.id)
                    val receipt = MasterPaymentReceiptStore.requireReceipt(
                        paymentId,
                        token,
                        database
                    )
                    // Unpaid entries are left as they are and are checked again on the next resume
                    // run.
                    if (result.payStatus == PayStatus.PAID ||
                        receipt.optString("verifiedStatus") == "PAID"
                    ) {
                        commitPaid(requireNotNull(result.id), token, database)
                    }
                }.onFailure {
                    // Cancellation is rethrown so that stopping the work also stops the loop.
                    if (it is CancellationException) throw it
                    CoreLogger.e("mMember", 
                        "恢复充值失败 key=${stored.key} body=${stored.value}",
                        it
                    )
                }
            }
            cursor = page.last().key
        }
    }

    private fun paymentKey(token: ShopDataScopeToken, paymentId: Long): String =
        "$PAYMENT${token.shopId}:$paymentId"

    internal fun commandKey(token: ShopDataScopeToken, commandId: String): String =
        "$COMMAND${token.shopId}:$commandId"

    /**
     * Builds an array of [field, value as string or null] pairs in a fixed order. Number 5 and
     * string "5" match each other, but amount "10.00" and "10.0" do not. Fields missing from the
     * input appear as null.
     */
    internal fun fingerprint(input: JSONObject): String {
        val fields = listOf(
            "amount", "methodId", "vipMemId", "targetId",
            "source", "sourceSn", "staffId", "createBy"
        )
        return JSONArray().apply {
            fields.forEach { field -> put(JSONArray().put(field).put(input.opt(field)?.toString())) }
        }.toString()
    }

    internal fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        // Throws IllegalStateException "MASTER_CHANGED" when this device is no longer the local
        // order authority.
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) ==
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) { "MASTER_CHANGED" }
    }
}
