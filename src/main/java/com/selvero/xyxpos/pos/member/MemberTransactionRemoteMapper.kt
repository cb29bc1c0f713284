/*
 * Turns member balance records into row and detail UI states for a member transaction list. The
 * public list extension first pairs records, then for each row looks up a payment reference and an
 * operator name, and builds the row's amounts, member fields, operator, payment method and detail
 * fields. Action, type, source and balance bucket strings are trimmed and uppercased before every
 * comparison, so letter case and stray spaces in stored values do not matter. Which balance column
 * an amount lands in depends on its bucket, MONEY for top-up or PRESENTED for gift, and missing
 * values show as "--".
 */
package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberBalanceRecordEntity
import com.selvero.xyxpos.core.data.member.MemberTransactionPaymentReference
import com.selvero.xyxpos.core.data.member.paymentReferenceKey
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDetailFieldUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRowActionType
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRowActionUiState
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType
import java.math.BigDecimal
import com.selvero.xyxpos.core.R as CoreR

/**
 * Output keeps input order, except that each merged top-up/gift pair becomes a single row. Payment
 * references are keyed by paymentReferenceKey(), and operator names are keyed by record id.
 */
fun List<MemberBalanceRecordEntity>.toMemberTransactionRecordUiStates(
    fallbackMemberName: String,
    paymentReferences: Map<String, MemberTransactionPaymentReference> = emptyMap(),
    operatorNamesByRecordId: Map<Long, String> = emptyMap()
): List<MemberTransactionRecordUiState> {
    return toMemberTransactionDisplayRecords().map { displayRecord ->
        val record = displayRecord.primaryRecord
        // Only the primary record's key is looked up, so a merged row never reads the gift
        // record's payment reference.
        val paymentReference = paymentReferences[record.paymentReferenceKey()]
        // When the primary record has no operator name, the gift record's id is tried, so a merged
        // row can still show an operator.
        val resolvedOperatorName = operatorNamesByRecordId[record.id]
            ?: displayRecord.giftRecord?.id?.let(operatorNamesByRecordId::get)
        toMemberTransactionRecordUiState(
            entity = record,
            fallbackMemberName = fallbackMemberName,
            paymentReference = paymentReference,
            resolvedOperatorName = resolvedOperatorName,
            giftRecord = displayRecord.giftRecord
        )
    }
}

// A top-up and a gift balance change of the same payment are merged into one row,
// shown at the position of whichever of the two comes first.
private fun List<MemberBalanceRecordEntity>.toMemberTransactionDisplayRecords(): List<MemberTransactionDisplayRecord> {
    // First pass: maps each eligible group key to its pair, keeping the input index so the merged
    // row can be placed at the earlier of the two positions.
    val groupedBalanceChanges = mapIndexedNotNull { index, entity ->
        entity.toBalanceChangeDisplayGroupKey()?.let { key ->
            key to IndexedValue(index, entity)
        }
    }.groupBy(
        keySelector = { (key) -> key },
        valueTransform = { (_, indexedEntity) -> indexedEntity }
    ).mapNotNull { (key, entities) ->
        val moneyEntities = entities.filter { amountBucket(it.value) == "MONEY" }
        val presentedEntities = entities.filter { amountBucket(it.value) == "PRESENTED" }
        // Only an exact pair merges. Three records with one key, or two MONEY records, produce no
        // group and stay separate rows. Example: PRESENTED at index 1 and MONEY at index 3 with
        // the same key give firstIndex 1.
        if (entities.size == 2 && moneyEntities.size == 1 && presentedEntities.size == 1) {
            key to MemberTransactionMergedGroup(
                firstIndex = minOf(moneyEntities.single().index, presentedEntities.single().index),
                topUpRecord = moneyEntities.single().value,
                giftRecord = presentedEntities.single().value
            )
        } else {
            null
        }
    }.toMap()
    // Second pass: the record at firstIndex emits the merged row with the top-up record as
    // primary. Its partner falls to the else branch and is dropped.
    return mapIndexedNotNull { index, entity ->
        val group = entity.toBalanceChangeDisplayGroupKey()?.let { groupedBalanceChanges[it] }
        when {
            // Records with no key, or whose key did not form a valid pair, pass through as single
            // rows.
            group == null -> MemberTransactionDisplayRecord(primaryRecord = entity)
            index == group.firstIndex -> MemberTransactionDisplayRecord(
                primaryRecord = group.topUpRecord,
                giftRecord = group.giftRecord
            )

            else -> null
        }
    }
}

/**
 * Action and type are part of the key, so an IN and an OUT with the same payNo never merge, and
 * neither do a CONSUME and a REFUND.
 */
internal data class MemberTransactionBalanceChangeGroupKey(
    val shopId: Long,
    val memberId: Long,
    val source: String,
    val payNo: String,
    val action: String,
    val type: String
)

/**
 * Returns null, meaning never merged, unless action is IN or OUT, type is CONSUME or REFUND,
 * amount is above zero, payNo is not blank and memberId is set. RECHARGE and GIFT records never
 * get a key.
 */
private fun MemberBalanceRecordEntity.toBalanceChangeDisplayGroupKey(): MemberTransactionBalanceChangeGroupKey? {
    val normalizedAction = action?.trim()?.uppercase()
    if (normalizedAction != MEMBER_BALANCE_ACTION_IN && normalizedAction != MEMBER_BALANCE_ACTION_OUT) {
        return null
    }
    val normalizedType = normalizedBalanceType(this)
    if (normalizedType != MEMBER_BALANCE_TYPE_CONSUME && normalizedType != MEMBER_BALANCE_TYPE_REFUND) {
        return null
    }
    /**
     * A null amount makes the chain null, which is not true, so null, zero and negative amounts
     * are all excluded.
     */
    if (amount?.compareTo(BigDecimal.ZERO)?.let { it > 0 } != true) {
        return null
    }
    val normalizedPayNo = payNo?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val normalizedMemberId = memberId ?: return null
    /**
     * A null source becomes an empty string, so records with a null source and records with a
     * blank source share one key.
     */
    return MemberTransactionBalanceChangeGroupKey(
        shopId = shopId,
        memberId = normalizedMemberId,
        source = source?.trim()?.uppercase().orEmpty(),
        payNo = normalizedPayNo,
        action = normalizedAction,
        type = normalizedType
    )
}

/**
 * A null type normalizes to an empty string, which matches no type constant.
 */
private fun normalizedBalanceType(entity: MemberBalanceRecordEntity): String {
    return entity.type?.trim()?.uppercase().orEmpty()
}

/**
 * Builds one row. When giftRecord is set, entity is the top-up half of a merged pair, and member,
 * operator and time data fall back to giftRecord when entity lacks them.
 */
private fun toMemberTransactionRecordUiState(
    entity: MemberBalanceRecordEntity,
    fallbackMemberName: String,
    paymentReference: MemberTransactionPaymentReference?,
    resolvedOperatorName: String?,
    giftRecord: MemberBalanceRecordEntity?
): MemberTransactionRecordUiState {
    val transactionType = entity.toMemberTransactionType()
    // The sign comes from the action, not from the stored amount; this is null when the action is
    // neither IN nor OUT.
    val amount = entity.resolveSignedTransactionAmount()
    val isRefund = transactionType == MemberTransactionType.REFUND
    // Only POINT rows show a points change, always with an explicit plus sign when the value is
    // positive.
    val pointsChangeAmountText = if (transactionType == MemberTransactionType.POINT) {
        amount.toTransactionAmountText(showPositiveSign = true)
    } else {
        TRANSACTION_EMPTY_VALUE
    }
    // A single record puts its amount in one column chosen by bucket. A merged row puts the
    // primary amount in the top-up column and the gift record's signed amount in the gift column.
    // A plus sign is added only for refunds, while OUT amounts already carry a minus from
    // resolveSignedTransactionAmount.
    val (topUpBalanceChangeAmountText, giftBalanceChangeAmountText) = if (giftRecord == null) {
        splitTransactionAmount(entity = entity, amount = amount, showPositiveSign = isRefund)
    } else {
        amount.toTransactionAmountText(showPositiveSign = isRefund) to giftRecord.resolveSignedTransactionAmount()
            .toTransactionAmountText(showPositiveSign = isRefund)
    }
    // The member object is taken from the gift record only when the primary record has none.
    val member = entity.member ?: giftRecord?.member
    // Name falls back first to the caller's fallbackMemberName and then to "--", so it is never
    // blank.
    val memberName = member?.name.orEmpty().ifBlank {
        fallbackMemberName.ifBlank { TRANSACTION_EMPTY_VALUE }
    }
    val memberPhoneNumber = member?.mobile.orEmpty().ifBlank { TRANSACTION_EMPTY_VALUE }
    val memberCode = member?.userNo.orEmpty().ifBlank { TRANSACTION_EMPTY_VALUE }
    val memberEmail = member?.email.orEmpty().ifBlank { TRANSACTION_EMPTY_VALUE }
    val transactionTime = entity.createTime.toMemberTransactionTimeText()
    // For CONSUME the member is shown as the operator. For other types, the resolved operator name
    // wins over the payment reference's settleUserName.
    val settleUserName = when {
        transactionType == MemberTransactionType.CONSUME -> memberName
        // With neither name available, self-service sources show the member's own name, and all
        // other sources show "--".
        resolvedOperatorName.isNullOrBlank() && paymentReference?.settleUserName.isNullOrBlank() -> {
            resolveSelfServiceMemberOperatorName(entity).ifBlank { TRANSACTION_EMPTY_VALUE }
        }

        else -> resolvedOperatorName?.takeIf { it.isNotBlank() } ?: paymentReference?.settleUserName.orEmpty()
    }
    // The pair carries display text first and an optional string resource second; when the
    // resource is set, the text is empty.
    val paymentRef = resolvePaymentMethodName(entity, paymentReference)
    val paymentMethod = paymentRef.first
    val paymentMethodResId = paymentRef.second
    // Each row carries exactly one DETAIL action, labelled through its resource id with empty
    // literal text.
    val actions = buildList {
        add(
            MemberTransactionRowActionUiState(
                text = "",
                actionType = MemberTransactionRowActionType.DETAIL,
                textResId = R.string.pos_details_2
            )
        )
    }
    // revokeDialog is always null for rows built here.
    return MemberTransactionRecordUiState(
        id = entity.id,
        memberId = entity.memberId,
        transactionTime = transactionTime,
        transactionType = transactionType,
        memberName = memberName,
        phone = memberPhoneNumber,
        memberCode = memberCode,
        payMethod = paymentMethod,
        topUpBalanceChangeAmount = topUpBalanceChangeAmountText,
        giftBalanceChangeAmount = giftBalanceChangeAmountText,
        payNo = entity.payNo,
        operatorReference = entity.createBy ?: giftRecord?.createBy,
        operatorOccurredAtUtc = entity.createTime ?: giftRecord?.createTime,
        actions = actions,
        detailFields = buildTransactionDetailFields(
            record = entity,
            transactionType = transactionType,
            memberName = memberName,
            phone = memberPhoneNumber,
            email = memberEmail,
            memberCode = memberCode,
            paymentMethod = paymentMethod,
            paymentMethodResId = paymentRef.second,
            topUpBalanceChangeAmountText = topUpBalanceChangeAmountText,
            giftBalanceChangeAmountText = giftBalanceChangeAmountText,
            pointsChangeAmountText = pointsChangeAmountText,
            transactionTime = transactionTime,
            settleUserName = settleUserName
        ),
        revokeDialog = null,
        payMethodResId = paymentMethodResId,
        pointsChangeAmount = pointsChangeAmountText
    )
}

/**
 * Builds the detail fields in a fixed display order. Every label uses an empty string plus a
 * resource id, and values are already filled with "--" where missing.
 */
private fun buildTransactionDetailFields(
    record: MemberBalanceRecordEntity,
    transactionType: MemberTransactionType,
    memberName: String,
    phone: String,
    email: String,
    memberCode: String,
    paymentMethod: String,
    paymentMethodResId: Int?,
    topUpBalanceChangeAmountText: String,
    giftBalanceChangeAmountText: String,
    pointsChangeAmountText: String,
    transactionTime: String,
    settleUserName: String
): List<MemberTransactionDetailFieldUiState> {
    return buildList {
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = transactionTime,
                labelResId = R.string.pos_trading_hours
            )
        )
        // The value here is a resource taken from the transaction type, so the literal value is
        // empty.
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = "",
                labelResId = R.string.pos_transaction_type,
                valueResId = transactionType.labelResId
            )
        )
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = memberName,
                labelResId = R.string.pos_member_name
            )
        )
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = phone,
                labelResId = R.string.pos_mobile_phone_number
            )
        )
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = email,
                labelResId = R.string.pos_email
            )
        )
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = memberCode,
                labelResId = R.string.pos_member_number
            )
        )
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = paymentMethod,
                labelResId = R.string.pos_payment_method,
                valueResId = paymentMethodResId
            )
        )
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = record.source.orEmpty().ifBlank { TRANSACTION_EMPTY_VALUE },
                labelResId = R.string.pos_source
            )
        )
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = settleUserName,
                labelResId = R.string.pos_operator
            )
        )
        // Both balance-change fields appear only for these types; POINT and OTHER rows skip them.
        if (
            transactionType == MemberTransactionType.CONSUME ||
            transactionType == MemberTransactionType.RECHARGE ||
            transactionType == MemberTransactionType.GIFT ||
            transactionType == MemberTransactionType.REFUND ||
            transactionType == MemberTransactionType.REVOKE_RECHARGE
        ) {
            add(
                MemberTransactionDetailFieldUiState(
                    label = "",
                    value = topUpBalanceChangeAmountText,
                    labelResId = R.string.pos_top_up_balance_change_amount
                )
            )
            add(
                MemberTransactionDetailFieldUiState(
                    label = "",
                    value = giftBalanceChangeAmountText,
                    labelResId = R.string.pos_gift_balance_change_amount
                )
            )
        }
        // The points field appears only for POINT rows, keeping the two amount sections mutually
        // exclusive.
        if (transactionType == MemberTransactionType.POINT) {
            add(
                MemberTransactionDetailFieldUiState(
                    label = "",
                    value = pointsChangeAmountText,
                    labelResId = R.string.pos_member_points_change
                )
            )
        }
        // The remark is always the last field and shows "--" when blank.
        add(
            MemberTransactionDetailFieldUiState(
                label = "",
                value = record.remark.orEmpty().ifBlank { TRANSACTION_EMPTY_VALUE },
                labelResId = CoreR.string.core_common_note,
            )
        )
    }
}

/**
 * Only H5 or SELF sources count as self-service. Any other source returns an empty string, which
 * the caller turns into "--".
 */
private fun resolveSelfServiceMemberOperatorName(entity: MemberBalanceRecordEntity): String {
    val normalizedSource = entity.source?.trim()?.uppercase()
    val isSelfService = normalizedSource == "H5" || normalizedSource == TRANSACTION_SOURCE_SELF_SERVICE
    if (!isSelfService) return ""
    return entity.member?.name?.trim().orEmpty()
}

/**
 * Null or blank input gives "--". Otherwise the UTC text is converted to shop time, and the
 * trimmed raw text is shown when conversion returns null.
 */
fun String?.toMemberTransactionTimeText(): String {
    val value = this?.trim()?.takeIf { it.isNotBlank() } ?: return TRANSACTION_EMPTY_VALUE
    return CoreTimeManager.utcDateTimeToShop(value) ?: value
}

/**
 * A missing or unrecognised type maps to OTHER, which shows no balance or points fields in the
 * details.
 */
private fun MemberBalanceRecordEntity.toMemberTransactionType(): MemberTransactionType {
    return when (normalizedBalanceType(this)) {
        MEMBER_BALANCE_TYPE_RECHARGE -> MemberTransactionType.RECHARGE
        MEMBER_BALANCE_TYPE_GIFT -> MemberTransactionType.GIFT
        MEMBER_BALANCE_TYPE_POINT -> MemberTransactionType.POINT
        MEMBER_BALANCE_TYPE_CONSUME -> MemberTransactionType.CONSUME
        MEMBER_BALANCE_TYPE_REFUND -> MemberTransactionType.REFUND
        else -> MemberTransactionType.OTHER
    }
}

/**
 * Precedence: POINT records show "--". Otherwise a payment method name from the reference is used,
 * with CASH and MEMBER_PAY mapped to string resources and any other name shown as given. Failing
 * that, a member-payment label applies to OUT or REFUND records that have a payNo, and everything
 * else shows "--".
 */
private fun resolvePaymentMethodName(
    entity: MemberBalanceRecordEntity,
    paymentReference: MemberTransactionPaymentReference?
): Pair<String, Int?> {
    if (normalizedBalanceType(entity) == MEMBER_BALANCE_TYPE_POINT) {
        return TRANSACTION_EMPTY_VALUE to null
    }

    val resolvedPaymentSchemeName = paymentReference?.paymentMethodName?.trim().orEmpty()
    if (resolvedPaymentSchemeName.isNotBlank()) {
        val schemeName = resolvedPaymentSchemeName.uppercase()
        return when (schemeName) {
            "CASH" -> "" to R.string.pos_cash
            "MEMBER_PAY" -> "" to CoreR.string.core_common_member_payment
            else -> resolvedPaymentSchemeName to null
        }
    }

    val paymentNo = entity.payNo?.trim().orEmpty()
    // A REFUND counts here even with an IN action, so a refund with a payNo shows member payment.
    val isMemberBalancePayment = entity.action?.trim()?.uppercase() == MEMBER_BALANCE_ACTION_OUT ||
        normalizedBalanceType(entity) == MEMBER_BALANCE_TYPE_REFUND
    if (isMemberBalancePayment && paymentNo.isNotBlank()) {
        return "" to CoreR.string.core_common_member_payment
    }

    return TRANSACTION_EMPTY_VALUE to null
}

/**
 * A plus sign is added only when requested, the value is positive and the formatted text is not
 * "0", so a tiny positive amount that formats to zero never shows "+0". A null amount gives "--".
 */
private fun BigDecimal?.toTransactionAmountText(showPositiveSign: Boolean = false): String {
    if (this == null) return TRANSACTION_EMPTY_VALUE
    val displayText = CoreMoneyFormatter.formatDisplayNumber(this)
    return if (showPositiveSign && signum() > 0 && displayText != "0") "+$displayText" else displayText
}

/**
 * Example: stored amount -5 with action IN gives 5, and 5 with action OUT gives -5. An unknown
 * action gives null, which later displays as "--".
 */
private fun MemberBalanceRecordEntity.resolveSignedTransactionAmount(): BigDecimal? {
    val absoluteAmount = amount?.abs() ?: return null
    return when (action?.trim()?.uppercase()) {
        MEMBER_BALANCE_ACTION_OUT -> absoluteAmount.negate()
        MEMBER_BALANCE_ACTION_IN -> absoluteAmount
        else -> null
    }
}

/**
 * RECHARGE always maps to MONEY and GIFT always to PRESENTED. CONSUME and REFUND use the record's
 * own balanceBucket, and only when it is MONEY or PRESENTED; any other case returns null.
 */
private fun amountBucket(entity: MemberBalanceRecordEntity): String? {
    return when (normalizedBalanceType(entity)) {
        MEMBER_BALANCE_TYPE_RECHARGE -> TRANSACTION_TOP_UP_BALANCE_CHANGE_AMOUNT

        MEMBER_BALANCE_TYPE_GIFT -> TRANSACTION_GIFT_BALANCE_CHANGE_AMOUNT

        MEMBER_BALANCE_TYPE_REFUND,
        MEMBER_BALANCE_TYPE_CONSUME -> entity.balanceBucket?.trim()?.uppercase()
            ?.takeIf { it == TRANSACTION_TOP_UP_BALANCE_CHANGE_AMOUNT || it == TRANSACTION_GIFT_BALANCE_CHANGE_AMOUNT }

        else -> null
    }
}

/**
 * The unused column shows the formatter's zero text, not "--". POINT records and records with no
 * bucket show "--" in both columns.
 */
private fun splitTransactionAmount(
    entity: MemberBalanceRecordEntity,
    amount: BigDecimal?,
    showPositiveSign: Boolean
): Pair<String, String> {
    val amountText = amount.toTransactionAmountText(showPositiveSign = showPositiveSign)
    val emptyText = CoreMoneyFormatter.formatDisplayNumber(BigDecimal.ZERO)
    if (normalizedBalanceType(entity) == MEMBER_BALANCE_TYPE_POINT) {
        return TRANSACTION_EMPTY_VALUE to TRANSACTION_EMPTY_VALUE
    }
    return when (amountBucket(entity)) {
        TRANSACTION_GIFT_BALANCE_CHANGE_AMOUNT -> emptyText to amountText
        TRANSACTION_TOP_UP_BALANCE_CHANGE_AMOUNT -> amountText to emptyText
        else -> TRANSACTION_EMPTY_VALUE to TRANSACTION_EMPTY_VALUE
    }
}

private const val MEMBER_BALANCE_ACTION_IN = "IN"

private const val MEMBER_BALANCE_ACTION_OUT = "OUT"

private const val MEMBER_BALANCE_TYPE_RECHARGE = "RECHARGE"

private const val MEMBER_BALANCE_TYPE_GIFT = "GIFT"

private const val MEMBER_BALANCE_TYPE_POINT = "POINT"

private const val MEMBER_BALANCE_TYPE_REFUND = "REFUND"

private const val MEMBER_BALANCE_TYPE_CONSUME = "CONSUME"

/**
 * Bucket values are compared against the normalized balanceBucket field of CONSUME and REFUND
 * records.
 */
private const val TRANSACTION_TOP_UP_BALANCE_CHANGE_AMOUNT = "MONEY"

private const val TRANSACTION_GIFT_BALANCE_CHANGE_AMOUNT = "PRESENTED"

private const val TRANSACTION_SOURCE_SELF_SERVICE = "SELF"

/**
 * Placeholder shown for any missing or inapplicable value across rows and detail fields.
 */
private const val TRANSACTION_EMPTY_VALUE = "--"
