/*
 * Works out, for each member balance record, how it was paid, whether its order payment was
 * refunded and who handled it. MemberTransactionLocalRepository reads the current shop's recharge
 * records, order payments and employees and passes them to buildPaymentReferencesForRecords. That
 * function matches records by payNo through buildPaymentReferences first. Inbound recharge records
 * with no payNo match fall back to a recharge of the same member and amount, chosen by
 * selectRechargeAuditCandidate. Method names are normalized to a few channel codes, and results
 * are keyed by paymentReferenceKey.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderPaymentEntity
import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.core.util.CoreTimeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlin.collections.emptyList
import kotlin.math.abs

/**
 * Five minutes in milliseconds; a fallback candidate further than this from the balance record is
 * not used.
 */
private const val MEMBER_AUDIT_MATCH_WINDOW_MILLIS = 5 * 60 * 1000L

fun buildPaymentReferencesForRecords(
    records: List<MemberBalanceRecordEntity>,
    rechargeRecords: List<MemberRechargeRecordEntity>,
    orderPayments: List<OrderPaymentEntity>,
    employees: List<EmployeeUserEntity> = emptyList()
): Map<String, MemberTransactionPaymentReference> {
    val referencesByPayNo = buildPaymentReferences(
        payNos = records.mapNotNull { it.payNo?.trim()?.takeIf(String::isNotBlank) }.distinct(),
        rechargeRecords = rechargeRecords,
        orderPayments = orderPayments,
        employees = employees
    )
    val employeeMap = employees.associateBy { it.userId }
    // Built only if some record reaches the fallback. Trailing zeros are stripped so that amounts
    // 100.00 and 100.0 share one group, matching the lookup below.
    val rechargeCandidatesByAudit by lazy(LazyThreadSafetyMode.NONE) {
        rechargeRecords.groupBy { record ->
            record.memberId to record.amount.stripTrailingZeros()
        }
    }
    return records.mapNotNull { record ->
        val key = record.paymentReferenceKey()
        // A payNo with a reference returns at once; a payNo without one still falls through to the
        // audit match.
        record.payNo?.trim()?.takeIf { it.isNotBlank() }?.let { payNo ->
            referencesByPayNo[payNo]?.let { return@mapNotNull key to it }
        }
        val amount = record.amount ?: return@mapNotNull null
        val memberId = record.memberId ?: return@mapNotNull null
        // Only records with action IN and type RECHARGE, trimmed and compared case-insensitively,
        // get the fallback; the rest are dropped.
        if (record.action?.trim()?.uppercase(Locale.ROOT) != "IN" ||
            record.type?.trim()?.uppercase(Locale.ROOT) != "RECHARGE"
        ) {
            return@mapNotNull null
        }
        val candidates = rechargeCandidatesByAudit[memberId to amount.stripTrailingZeros()].orEmpty()
        val recharge = selectRechargeAuditCandidate(record, candidates) ?: return@mapNotNull null
        val paymentMethodName = paymentMethodReference(
            rawValue = recharge.payTypeCode,
            displayName = recharge.payTypeName
        )
        // The staff name on the recharge wins; otherwise the staff id is looked up among the
        // shop's employees.
        val operatorName = recharge.staffName.toDisplayValue()
            ?: recharge.staffId?.let { staffId -> employeeMap[staffId]?.displayName() }
        // A reference with neither method nor operator carries nothing, so the record is left out.
        if (paymentMethodName == null && operatorName == null) return@mapNotNull null
        key to MemberTransactionPaymentReference(
            paymentMethodName = paymentMethodName,
            isRefund = false,
            settleUserName = operatorName
        )
    }.toMap()
}

/**
 * 为未按 payNo 匹配到的充值流水挑选同会员、同金额的充值记录。
 * 只有一个候选时直接使用；多个候选时取创建时间最接近且唯一、相差不超过 5 分钟的一条。
 */
private fun selectRechargeAuditCandidate(
    record: MemberBalanceRecordEntity,
    candidates: List<MemberRechargeRecordEntity>
): MemberRechargeRecordEntity? {
    // No candidates gives null and one gives that candidate with no time check.
    if (candidates.size <= 1) return candidates.singleOrNull()
    // An unparseable record time rejects every candidate; candidates whose time can't be parsed
    // are skipped.
    val recordTime = CoreTimeManager.parseUtcDateTimeMillis(record.createTime) ?: return null
    val nearest = candidates.mapNotNull { candidate ->
        CoreTimeManager.parseStorageDateTimeMillis(candidate.createTime)
            ?.let { candidate to abs(it - recordTime) }
    }.minByOrNull { it.second } ?: return null
    // Ties make the match ambiguous: two recharges each 60 s from the record yield null.
    val ambiguous = candidates.count { candidate ->
        CoreTimeManager.parseStorageDateTimeMillis(candidate.createTime)
            ?.let { abs(it - recordTime) == nearest.second } == true
    } > 1
    return nearest.takeIf {
        // A nearest gap of 4 minutes (240000 ms) is within 300000 and is used; 6 minutes is not.
        !ambiguous && it.second <= MEMBER_AUDIT_MATCH_WINDOW_MILLIS
    }?.first
}

fun MemberBalanceRecordEntity.paymentReferenceKey(): String {
    // Records without a payNo are keyed by id, such as "record:42", so each still gets a key.
    return payNo?.trim()?.takeIf { it.isNotBlank() } ?: "record:$id"
}

fun buildPaymentReferences(
    payNos: List<String>,
    rechargeRecords: List<MemberRechargeRecordEntity>,
    orderPayments: List<OrderPaymentEntity>,
    employees: List<EmployeeUserEntity> = emptyList()
): Map<String, MemberTransactionPaymentReference> {
    // When several recharge records share a payNo, the first in list order is kept.
    val rechargeByPayNo = rechargeRecords
        .mapNotNull { record ->
            record.payNo?.trim()?.takeIf { it.isNotBlank() }?.let { it to record }
        }
        .distinctBy { it.first }
        .toMap()
    val orderPaymentByPayNo = orderPayments
        .mapNotNull { payment ->
            payment.payNo?.trim()?.takeIf { it.isNotBlank() }?.let { it to payment }
        }
        .distinctBy { it.first }
        .toMap()
    val employeeMap = employees.associateBy { it.userId }
    return payNos.mapNotNull { payNo ->
        val rechargeRecord = rechargeByPayNo[payNo]
        val orderPayment = orderPaymentByPayNo[payNo]
        val rechargeMethodName = paymentMethodReference(
            rawValue = rechargeRecord?.payTypeCode,
            displayName = rechargeRecord?.payTypeName
        )
        // The recharge record's method takes precedence over the order payment's.
        val paymentMethodName = rechargeMethodName
            ?: paymentMethodReference(
                rawValue = orderPayment?.payType,
                displayName = orderPayment?.payTypeName
            )
        // Refund status comes only from the order payment.
        val refunded = orderPayment?.payStatus?.trim()?.uppercase(Locale.ROOT) == "REFUND"
        val operatorName = rechargeRecord?.staffName.toDisplayValue()
            ?: rechargeRecord?.staffId?.let { staffId -> employeeMap[staffId]?.displayName() }
        // A payNo is kept if a method, a refund or an operator is known; a refund alone is enough.
        if (paymentMethodName == null && !refunded && operatorName == null) return@mapNotNull null
        payNo to MemberTransactionPaymentReference(
            paymentMethodName = paymentMethodName,
            isRefund = refunded,
            settleUserName = operatorName
        )
    }.toMap()
}

/**
 * Falls back from name to nickname to username, skipping blank values.
 */
fun EmployeeUserEntity.displayName(): String? {
    return name.toDisplayValue()
        ?: nickname.toDisplayValue()
        ?: username.toDisplayValue()
}

private fun String?.toDisplayValue(): String? {
    return this?.trim()?.takeIf { it.isNotBlank() }
}

private fun paymentMethodReference(rawValue: String?, displayName: String?): String? {
    // A raw value known to PaymentChannelCode is mapped first; otherwise the display name, then
    // the raw value.
    val normalizedCode = PaymentChannelCode.fromValue(rawValue)?.value.toPaymentMethodReferenceName()
    if (normalizedCode != null) return normalizedCode
    return displayName.toPaymentMethodReferenceName() ?: rawValue.toPaymentMethodReferenceName()
}

private fun String?.toPaymentMethodReferenceName(): String? {
    val raw = this?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // Known codes, their _V1 variants and the listed Chinese labels collapse to one code; any
    // other value is returned trimmed, keeping its case.
    return when (raw.uppercase(Locale.ROOT)) {
        "CASH", "现金" -> "CASH"
        "QRIS", "QRIS_V1" -> "QRIS"
        "NFC", "NFC_V1" -> "NFC"
        "MEMBER_PAY", "会员卡", "会员支付" -> "MEMBER_PAY"
        "CDCP", "CDCP_V1" -> "CDCP"
        else -> raw
    }
}

/**
 * Local payment references for member balance records: how a record was paid, whether the order
 * payment was refunded and who took it, read from the recharge records, order payments and staff
 * of the current shop.
 */
object MemberTransactionLocalRepository {
    /**
     * Keys are MemberBalanceRecordEntity.paymentReferenceKey(). The shop is captured before the
     * reads and checked again before returning, so references read for one shop are never
     * returned after a shop switch.
     */
    suspend fun resolvePaymentReferences(
        records: List<MemberBalanceRecordEntity>
    ): Map<String, MemberTransactionPaymentReference> = withContext(Dispatchers.IO) {
        // Empty input returns before waiting for the database.
        if (records.isEmpty()) return@withContext emptyMap()
        CoreDatabaseManager.awaitInitialized()
        // The captured token supplies the shop for every query below and is checked again once
        // references are built.
        val scope = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val payNos = records.mapNotNull { it.payNo?.trim()?.takeIf(String::isNotBlank) }.distinct()
        // Recharges are fetched by payNo and by member id, so one row can arrive twice; the merged
        // list is deduplicated by id.
        val memberIds = records.mapNotNull { it.memberId }.distinct()
        // 900 keys per query keep each IN list under SQLite's bound-parameter limit.
        val rechargeRecords = (
            payNos.chunked(900).flatMap { database.memberRechargeRecordDao().getByPayNos(it, scope.shopId) } +
                memberIds.chunked(900).flatMap { database.memberRechargeRecordDao().getByMemberIds(it, scope.shopId) }
            ).distinctBy { it.id }
        // Order payments are fetched by payNo only, since they feed just the payNo match and
        // refund status.
        val orderPayments = payNos.chunked(900).flatMap { database.orderPaymentDao().getByPayNos(it, scope.shopId) }
        val employees = database.employeeUserDao().getAll(scope.shopId)
        buildPaymentReferencesForRecords(records, rechargeRecords, orderPayments, employees)
            .also { ShopDataScope.requireUnchanged(scope) }
    }
}
